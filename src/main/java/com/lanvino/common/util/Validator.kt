package com.lanvino.common.util

object Validator {
    private val USER_NAME = Regex("[A-Za-z0-9._~!$&'*+=;%-]+(@[A-Za-z0-9.-]+)?")
    private val PHONE_NUMBER = Regex("\\+?[0-9*#,-]+")

    /** A SIP user, alone or with its domain. */
    @JvmStatic
    fun isValidUserName(name: String): Boolean = USER_NAME.matches(name) && name.any { it.isLetter() }

    @JvmStatic
    fun isValidPhoneNumber(number: String): Boolean = PHONE_NUMBER.matches(number) && number.any { it.isDigit() }

    /** The number without what people write between its digits (spaces, dashes, dots, brackets). */
    @JvmStatic
    fun getSanitizedPhoneNumber(number: String): String = number.filter { it.isDigit() || it in "+*#" }
}
