/*
 * Holds the kinds of call, plain or with video.
 */
package com.lanvino.common.sdkwrapper

object CallData {
    enum class ECallType { Generic, Video }
}
