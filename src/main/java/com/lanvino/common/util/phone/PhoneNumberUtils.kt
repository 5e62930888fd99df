package com.lanvino.common.util.phone

object PhoneNumberUtils {
    /** The number without white space, brackets and dots, and without dashes when [stripDash] is set. */
    @JvmStatic
    fun getCompletelyGoodPhoneNumber(number: String?, stripDash: Boolean): String =
        (number ?: "").filterNot { it.isWhitespace() || it in "()." || (stripDash && it == '-') }
}
