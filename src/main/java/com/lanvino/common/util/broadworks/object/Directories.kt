package com.lanvino.common.util.broadworks.`object`

/** One page of the enterprise directory. */
data class Enterprise(
    val startIndex: Int,
    val numberOfRecords: Int,
    val totalAvailableRecords: Int,
    val enterpriseDirectory: List<BroadworksContact>,
)

/** The user's personal directory. */
data class Personal(val entries: List<PersonalEntry>)

data class PersonalEntry(val name: String, val number: String)

/** A contact of the enterprise directory. */
data class BroadworksContact(
    val userId: String,
    val firstName: String = "",
    val lastName: String = "",
    val number: String = "",
    val extension: String = "",
    val mobileNumber: String = "",
) {
    fun uniqueIdentifier(): String? = userId
}
