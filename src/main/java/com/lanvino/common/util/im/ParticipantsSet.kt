/*
 * Builds the parties of a conversation from buddy keys and exposes them as a read-only List of
 * Participant. The keys are de-duplicated once at construction; the derived views and removeSelf
 * read that stored list.
 */
package com.lanvino.common.util.im

import android.content.Context
import com.lanvino.common.modules.BriaGraph

/** The parties of a conversation, from their buddy keys (comma separated in a conversation's participants). */
class ParticipantsSet(keys: Collection<String>) : AbstractList<Participant>() {
    constructor() : this(emptyList())
    /**
     * Null or empty text gives no participants, and blank pieces such as the middle one in "a,,b"
     * are dropped.
     */
    constructor(participants: String?) : this(participants?.split(",")?.filter { it.isNotBlank() } ?: emptyList())

    /**
     * distinct keeps the first occurrence of each key, so order follows the input.
     */
    val list: List<Participant> = keys.distinct().map { Participant(it) }

    override val size get() = list.size

    override fun get(index: Int) = list[index]

    val setOfBuddyKeys: Collection<String>
        get() = list.map { it.key }

    val first: Participant?
        get() = list.firstOrNull()

    val firstParticipantKey: String?
        get() = list.firstOrNull()?.key

    /**
     * Uses each Participant's name, which looks the contact up on every read.
     */
    val participantsString: String
        get() = list.joinToString(", ") { it.name }

    fun containtsBuddyKey(key: String): Boolean = list.any { it.key == key }

    /** Without the accounts' own addresses. */
    fun removeSelf(): ParticipantsSet {
        val own = BriaGraph.accounts.getAccounts().map { it.identifier }
        // A key is dropped when its address after the scheme equals an account identifier; the
        // result is a new set, this one is unchanged.
        return ParticipantsSet(list.map { it.key }.filter { it.substringAfter(':') !in own })
    }

    companion object {
        fun getShortParticipantList(context: Context, names: List<String?>): String = names.filterNotNull().joinToString(", ")
    }
}

/**
 * Blank and duplicate keys are dropped as well as the accounts' own addresses.
 */
fun List<String>.removeSelf(): ParticipantsSet = ParticipantsSet(this).removeSelf()
