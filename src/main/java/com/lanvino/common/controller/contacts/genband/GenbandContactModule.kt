package com.lanvino.common.controller.contacts.genband

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipContactStore
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The primary account's contacts on the Genband server, through the SIP SDK: its friends, the
 * directory search and friend requests. [changes] signals each change of an account's contacts.
 */
class GenbandContactModule(private val accounts: Accounts, private val sipPhone: SipPhone) {
    private val changeSubject = PublishSubject.create<Unit>().toSerialized()
    val changes: Observable<Unit> = changeSubject.hide()

    init {
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onContactsChanged(account: SipAccount) = changeSubject.onNext(Unit)
        })
    }

    private val store: SipContactStore?
        get() = accounts.getPrimaryAccount()?.let { accounts.getSipAccount(it) }?.let { sipPhone.contacts(it) }

    fun getFriendList(availability: BuddyAvailability): List<FriendDataObject> =
        store?.friends.orEmpty().filter { availability.accept(it.online) }.map { it.toFriend(FriendDataObject.ContactType.ePab) }

    /** The directory entries of the last search answered. */
    private var directoryResults: List<FriendDataObject> = emptyList()

    /** A friend, or an entry of the last directory search, by its id. */
    fun getContact(id: String?): FriendDataObject? =
        (getFriendList(BuddyAvailability.All) + directoryResults).firstOrNull { it.uniqueIdentifier == id }

    /** Adds the friend, or saves the changes of one that has an id. */
    fun saveFriend(friend: FriendDataObject) {
        val entry = SipContactStore.Entry(friend.uniqueIdentifier ?: "", friend.firstName, friend.lastName, friend.nickName)
        friend.phones.forEach { phone -> phone.number?.takeIf { it.isNotEmpty() }?.let { entry.numbers[phone.subType] = it } }
        store?.saveFriend(entry)
    }

    fun deleteFriend(id: String) {
        store?.deleteFriend(id)
    }

    /** Asks the server's directory for [text]; [onResult] gets the entries when the server answers. */
    fun searchDirectory(text: String, onResult: (List<FriendDataObject>) -> Unit) {
        val store = store ?: return onResult(emptyList())
        store.searchDirectory(text) { entries ->
            directoryResults = entries.map { it.toFriend(FriendDataObject.ContactType.eGab) }
            onResult(directoryResults)
        }
    }

    val friendRequests: List<BuddyRequest>
        get() = store?.friendRequests.orEmpty().map { BuddyRequest(it) }

    fun acceptFriendRequest(uri: String) {
        store?.acceptFriendRequest(uri)
    }

    fun declineFriendRequest(uri: String) {
        store?.declineFriendRequest(uri)
    }

    private fun SipContactStore.Entry.toFriend(type: FriendDataObject.ContactType) = FriendDataObject(type).also { friend ->
        friend.uniqueIdentifier = id
        friend.firstName = firstName
        friend.lastName = lastName
        friend.nickName = nickName
        friend.isOnline = online
        numbers.forEach { (subType, number) -> friend.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number)) }
    }
}
