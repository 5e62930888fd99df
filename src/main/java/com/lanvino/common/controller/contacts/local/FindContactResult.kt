package com.lanvino.common.controller.contacts.local

/** A contact found for a number: the name it is shown by. */
class FindContactResult(val displayName: String)
