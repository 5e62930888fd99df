package com.lanvino.common.util.broadworks.`object`

/** A service the XSI server offers the user. */
data class Service(val name: String?, val uri: String?)
