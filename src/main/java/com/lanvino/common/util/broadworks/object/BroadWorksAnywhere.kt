package com.lanvino.common.util.broadworks.`object`

/** The BroadWorks Anywhere service: its settings and the user's locations. */
data class BroadWorksAnywhere(
    val alertAllLocationsForClickToDialCalls: Boolean = false,
    val locations: List<Location> = emptyList(),
)

/** A location as the BroadWorks Anywhere service lists it. */
data class Location(val phoneNumber: String, val description: String = "")

/** One BroadWorks Anywhere location with its settings. */
data class BroadWorksAnywhereLocation(val phoneNumber: String, val description: String = "", val active: Boolean = false)
