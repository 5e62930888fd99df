package com.lanvino.common.briaapi

/** Told whether the user allowed an application (named by its user agent) to use the app's API. */
interface AccessListener {
    fun onAllowed(agent: String)
    fun onDeclined(agent: String)
}
