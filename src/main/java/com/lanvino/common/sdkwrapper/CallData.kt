package com.lanvino.common.sdkwrapper

/** What a call is placed for. */
class CallData {
    enum class ECallType { Generic }
}
