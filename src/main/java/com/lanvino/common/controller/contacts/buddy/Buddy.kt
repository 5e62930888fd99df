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

class XmppBuddy(override val buddyKey: String, val displayName: String, override val isOnline: Boolean, accountId: String = "", val avatarIcon: android.graphics.Bitmap? = null) : Buddy {
    class Key(val jid: Jid, val accountIdentifier: String)

    /** The numbers that the buddy's vCard lists. */
    class VCard(val softphone: List<String>, val phoneList: List<String>)

    val key = Key(Jid.fromString(buddyKey), accountId)
    val vCard = VCard(emptyList(), emptyList())
    override val formattedNames get() = FormattedNames(displayName)
}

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

    /** The SIP or XMPP buddy with [key]. */
    fun getBuddyByNewKey(key: String): Buddy? = allBuddies.firstOrNull { it.buddyKey == key } ?: XmppBuddies(accounts, sipPhone).getBuddy(key)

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
        get() = presenceList(accounts, sipPhone, EAccountType.Xmpp).map { XmppBuddy(it.address, it.displayName, it.online, xmppAccountId, it.photo?.let { p -> BitmapFactory.decodeByteArray(p, 0, p.size) }) }

    private val xmppAccountId get() = accounts.getAccounts().firstOrNull { it.type == EAccountType.Xmpp && it.isActive }?.id ?: ""

    fun getBuddy(buddyKey: String): XmppBuddy? = allBuddies.firstOrNull { it.buddyKey == buddyKey }

    fun getBuddy(key: XmppBuddy.Key): XmppBuddy? = allBuddies.firstOrNull { it.key.jid == key.jid }

    fun getXmppBuddyByDisplayName(name: String): XmppBuddy? = allBuddies.firstOrNull { it.displayName == name }
}
