package com.lanvino.common.briaapi

import java.util.concurrent.ConcurrentHashMap

/** Records the user's answer for each user agent that asked for access to the app's API. */
class ApiAccessControl : AccessListener {
    private val answers = ConcurrentHashMap<String, Boolean>()

    /** Whether [agent] was allowed, or null while the user has not answered. */
    fun isAllowed(agent: String): Boolean? = answers[agent]

    override fun onAllowed(agent: String) {
        answers[agent] = true
    }

    override fun onDeclined(agent: String) {
        answers[agent] = false
    }
}
