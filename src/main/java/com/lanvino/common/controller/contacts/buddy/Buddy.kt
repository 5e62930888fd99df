package com.lanvino.common.controller.contacts.buddy

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipContactStore
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.contacts.local.AndroidContacts
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** Someone on an account's presence list; [buddyKey] is the address with its scheme (sip:… or xmpp:…). */
interface Buddy {
    val buddyKey: String
    val isOnline: Boolean
}

class SipBuddy(override val buddyKey: String, val contact: Contact, override val isOnline: Boolean) : Buddy {
    val presence: BuddyPresence
        get() = BuddyPresence(if (isOnline) EPresenceStatus.Available else EPresenceStatus.Offline)
}

/** A buddy's presence. */
class BuddyPresence(val status: EPresenceStatus)

class XmppBuddy(override val buddyKey: String, val displayName: String, override val isOnline: Boolean) : Buddy

/** A request of [uri] to become the account's friend. */
class BuddyRequest(val uri: String)

/** The presence list of the first enabled account of [type], from the SIP SDK. */
internal fun presenceList(accounts: Accounts, sipPhone: SipPhone, type: EAccountType): List<SipContactStore.Buddy> =
    accounts.getAccounts().firstOrNull { it.type == type && it.getBool(EAccountSetting.Enabled) }
        ?.let { accounts.getSipAccount(it) }?.let { sipPhone.contacts(it).buddies.toList() } ?: emptyList()

/**
 * The SIP buddies of the SIP account, each as a contact with its address as softphone number: the
 * Android contact that has that number, if any. [buddiesFlowable] follows each change.
 */
class Buddies(private val accounts: Accounts, private val sipPhone: SipPhone, private val contacts: AndroidContacts) {
    private val changes = BehaviorProcessor.createDefault(Unit).toSerialized()

    init {
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onContactsChanged(account: SipAccount) = changes.onNext(Unit)
        })
    }

    val buddiesFlowable: Flowable<List<SipBuddy>>
        get() = changes.map { allBuddies }

    val allBuddies: List<SipBuddy>
        get() = presenceList(accounts, sipPhone, EAccountType.Sip).map {
            val contact = Contact(Contact.Type.LOCAL, contacts.getContactIdByNumber(it.address.removePrefix("sip:")) ?: it.address)
            contact.displayName = it.displayName
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, it.address.removePrefix("sip:")))
            SipBuddy(it.address, contact, it.online)
        }
}

/** The buddies of the XMPP account. */
class XmppBuddies(private val accounts: Accounts, private val sipPhone: SipPhone) {
    val allBuddies: List<XmppBuddy>
        get() = presenceList(accounts, sipPhone, EAccountType.Xmpp).map { XmppBuddy(it.address, it.displayName, it.online) }

    fun getBuddy(buddyKey: String): XmppBuddy? = allBuddies.firstOrNull { it.buddyKey == buddyKey }
}
