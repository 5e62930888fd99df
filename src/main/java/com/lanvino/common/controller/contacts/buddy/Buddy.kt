package com.lanvino.common.controller.contacts.buddy

import android.graphics.BitmapFactory
import android.content.Context
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipContactStore
import com.lanvino.common.R
import com.lanvino.common.controller.im.v2.Jid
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
    val formattedNames: FormattedNames

    val presence: BuddyPresence
        get() = BuddyPresence(if (isOnline) EPresenceStatus.Available else EPresenceStatus.Offline)
}

/** A buddy's name as the lists show it. */
class FormattedNames(private val name: String) {
    fun getNameForDisplay(): String = name

    @get:JvmName("nameForDisplayValue")
    val nameForDisplay: String get() = name
}

/** A buddy's presence: its status and the note that goes with it. */
class BuddyPresence(val status: EPresenceStatus) {
    fun getPresenceNote(context: Context): String? = status.getString(context)
}

class SipBuddy(override val buddyKey: String, val contact: Contact, override val isOnline: Boolean) : Buddy {
    /** The address as user@domain, and its server (domain). */
    class Key(val formattedAsEmailAddress: String) {
        val server: String get() = formattedAsEmailAddress.substringAfter('@')
    }

    val key = Key(buddyKey.removePrefix("sip:"))
    override val formattedNames get() = FormattedNames(contact.displayName ?: key.formattedAsEmailAddress)
}

class XmppBuddy(override val buddyKey: String, val displayName: String, override val isOnline: Boolean, accountId: String = "", photo: ByteArray? = null,
                phones: List<String> = emptyList()) : Buddy {
    /** The vCard photo, decoded when it is first shown. */
    val avatarIcon: android.graphics.Bitmap? by lazy { photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }

    class Key(val jid: Jid, val accountIdentifier: String)

    /** The numbers that the buddy's vCard lists. */
    class VCard(val softphone: List<String>, val phoneList: List<String>)

    val key = Key(Jid.fromString(buddyKey), accountId)
    val vCard = VCard(emptyList(), phones)
    override val formattedNames get() = FormattedNames(displayName)
}

/** A request of [uri] to become the account's friend. */
class BuddyRequest(val uri: String)

/** The contacts of the first enabled account of [type], from the SIP SDK. */
private fun contactStore(accounts: Accounts, sipPhone: SipPhone, type: EAccountType): SipContactStore? =
    accounts.getAccounts().firstOrNull { it.type == type && it.getBool(EAccountSetting.Enabled) }
        ?.let { accounts.getSipAccount(it) }?.let { sipPhone.contacts(it) }

/** The presence list of the first enabled account of [type]. */
internal fun presenceList(accounts: Accounts, sipPhone: SipPhone, type: EAccountType): List<SipContactStore.Buddy> =
    contactStore(accounts, sipPhone, type)?.buddies?.toList() ?: emptyList()

/**
 * The SIP buddies of the SIP account, each as a contact with its address as softphone number: the
 * Android contact that has that number, if any. [buddiesFlowable] follows each change.
 */
class SipBuddies(private val accounts: Accounts, private val sipPhone: SipPhone, private val contacts: AndroidContacts) {
    private val changes = BehaviorProcessor.createDefault(Unit).toSerialized()

    init {
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onContactsChanged(account: SipAccount) = changes.onNext(Unit)
        })
    }

    val buddiesFlowable: Flowable<List<SipBuddy>>
        get() = changes.map { allBuddies }

    /** Only the buddy with [key] is made. */
    fun getBuddy(key: String): SipBuddy? = presenceList(accounts, sipPhone, EAccountType.Sip).firstOrNull { it.address == key }?.let(::sipBuddy)

    val allBuddies: List<SipBuddy>
        get() = presenceList(accounts, sipPhone, EAccountType.Sip).map(::sipBuddy)

    private fun sipBuddy(entry: SipContactStore.Buddy): SipBuddy {
        val contact = Contact(Contact.Type.LOCAL, contacts.getContactIdByNumber(entry.address.removePrefix("sip:")) ?: entry.address)
        contact.displayName = entry.displayName
        contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, entry.address.removePrefix("sip:")))
        return SipBuddy(entry.address, contact, entry.online)
    }
}

/** The buddies of the SIP and the XMPP account. */
class Buddies(private val sipBuddies: SipBuddies, private val xmppBuddies: XmppBuddies, sipPhone: SipPhone) {
    interface IObserver {
        fun onBuddyRemoved(buddy: Buddy)
        fun onBuddyPresenceChanged(buddy: Buddy)
        fun onBuddyListUpdated()
    }

    /** Tells its observers of each change of the accounts' contacts as a list update. */
    class Observable(sipPhone: SipPhone) {
        private val observers = java.util.WeakHashMap<IObserver, Unit>()

        init {
            sipPhone.addHandler(object : SipPhone.Handler {
                override fun onContactsChanged(account: SipAccount) = synchronized(observers) { observers.keys.toList() }.forEach { it.onBuddyListUpdated() }
            })
        }

        fun attachWeakObserver(observer: IObserver) = synchronized(observers) { observers[observer] = Unit }

        fun detachObserver(observer: IObserver) = synchronized(observers) { observers.remove(observer) }
    }

    val observable = Observable(sipPhone)

    /** The SIP or XMPP buddy with [key]; only that one is made into a buddy. */
    fun getBuddyByNewKey(key: String): Buddy? = sipBuddies.getBuddy(key) ?: xmppBuddies.getBuddy(key)

    val allBuddies: List<Buddy>
        get() = sipBuddies.allBuddies + xmppBuddies.allBuddies
}

/** The buddies of the XMPP account. */
class XmppBuddies(private val accounts: Accounts, private val sipPhone: SipPhone) {
    val allBuddies: List<XmppBuddy>
        get() {
            val accountId = xmppAccountId
            return presenceList(accounts, sipPhone, EAccountType.Xmpp).map { xmppBuddy(it, accountId) }
        }

    private val xmppAccountId get() = accounts.getAccounts().firstOrNull { it.type == EAccountType.Xmpp && it.isActive }?.id ?: ""

    private fun xmppBuddy(entry: SipContactStore.Buddy, accountId: String) =
        XmppBuddy(entry.address, entry.displayName, entry.online, accountId, entry.photo, entry.phones)

    /** Only the buddy with [buddyKey] is made. */
    fun getBuddy(buddyKey: String): XmppBuddy? =
        presenceList(accounts, sipPhone, EAccountType.Xmpp).firstOrNull { it.address == buddyKey }?.let { xmppBuddy(it, xmppAccountId) }

    fun getBuddy(key: XmppBuddy.Key): XmppBuddy? =
        presenceList(accounts, sipPhone, EAccountType.Xmpp).firstOrNull { Jid.fromString(it.address) == key.jid }?.let { xmppBuddy(it, xmppAccountId) }

    fun getXmppBuddyByDisplayName(name: String): XmppBuddy? = allBuddies.firstOrNull { it.displayName == name }

    /** Removes the buddy from the XMPP account's contacts. */
    fun deleteBuddy(buddyKey: String) {
        contactStore(accounts, sipPhone, EAccountType.Xmpp)?.deleteFriend(buddyKey)
    }

    /** Adds [address] (user@domain) to the XMPP account's contacts. */
    fun addBuddy(address: String) {
        contactStore(accounts, sipPhone, EAccountType.Xmpp)?.addBuddy("xmpp:$address")
    }
}
