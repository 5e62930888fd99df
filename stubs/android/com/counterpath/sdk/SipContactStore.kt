/*
 * Stand-in for the SIP SDK's contact service (see SipPhone): what the Genband server keeps for an
 * account, its friends, the directory, friend requests and its buddies with their presence, held in
 * memory on this device. What the server would do, a run or a test does: it fills [directory] and
 * [buddies], [receiveFriendRequest] raises a request, [setPresence] changes a presence. A directory
 * search answers later, on the main looper, as a server's answer arrives.
 */
package com.counterpath.sdk

import android.os.Handler
import android.os.Looper

class SipContactStore internal constructor(private val phone: SipPhone, private val account: SipAccount) {
    /** An address book entry; its numbers by sub type. */
    class Entry(var id: String, var firstName: String = "", var lastName: String = "", var nickName: String = "") {
        val numbers = LinkedHashMap<Int, String>()
        var online = false
    }

    /** A buddy of the presence list; [address] is sip:… or xmpp:…, [photo] its vCard's picture, [phones] its vCard's numbers. */
    class Buddy(val address: String, val displayName: String, val photo: ByteArray? = null, val phones: List<String> = emptyList()) {
        var online = false
    }

    private var nextId = 1
    val friends = mutableListOf<Entry>()
    val directory = mutableListOf<Entry>()
    val buddies = mutableListOf<Buddy>()
    val friendRequests = mutableListOf<String>()

    /** Adds the friend, or replaces the one with its id; a friend without an id gets one. */
    fun saveFriend(entry: Entry) {
        if (entry.id.isEmpty()) entry.id = "friend" + nextId++
        friends.removeAll { it.id == entry.id }
        friends.add(entry)
        changed()
    }

    /** Removes the friend with [idOrAddress], or the buddy with that address. */
    fun deleteFriend(idOrAddress: String) {
        if (friends.removeAll { it.id == idOrAddress } or buddies.removeAll { it.address == idOrAddress }) changed()
    }

    /** Adds [address] to the presence list, named by its user@domain until its vCard says otherwise. */
    fun addBuddy(address: String) {
        buddies.add(Buddy(address, address.substringAfter(':')))
        changed()
    }

    /** The requester becomes a friend. */
    fun acceptFriendRequest(uri: String) {
        if (friendRequests.remove(uri)) saveFriend(Entry(uri, nickName = uri))
    }

    fun declineFriendRequest(uri: String) {
        if (friendRequests.remove(uri)) changed()
    }

    /** The directory entries with a name that starts with [text], any case; answered on the main looper. */
    fun searchDirectory(text: String, onResult: (List<Entry>) -> Unit) {
        val needle = text.lowercase()
        val found = directory.filter { entry ->
            listOf(entry.firstName, entry.lastName, entry.nickName).any { it.lowercase().startsWith(needle) }
        }
        Handler(Looper.getMainLooper()).post { onResult(found) }
    }

    /** What the server does when [uri] asks to become the account's friend. */
    fun receiveFriendRequest(uri: String) {
        friendRequests.add(uri)
        changed()
    }

    /** What the server does when the presence of a friend (by id) or a buddy (by address) changes. */
    fun setPresence(idOrAddress: String, online: Boolean) {
        friends.filter { it.id == idOrAddress }.forEach { it.online = online }
        buddies.filter { it.address == idOrAddress }.forEach { it.online = online }
        changed()
    }

    private fun changed() = phone.contactsChanged(account)
}
