/*
 * Resolves a number or address by asking each source in a fixed order and returning the first
 * match, so an earlier source hides a later one that has the same number. The input is split once
 * into address (scheme removed) and user (domain also removed). Each source is compared on its own
 * form: voicemail and Android contacts on user, buddies on the full key, Genband on either form,
 * and LDAP on address.
 */
package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.util.Log
import com.lanvino.common.util.Validator

/**
 * Who has a number or address (with or without scheme and domain): an account's voicemail, a buddy, an
 * Android contact, a Genband friend or an entry of the LDAP directory; null when none has it.
 */
class FindContactByNumber(
    private val accounts: Accounts, private val buddies: Buddies, private val contacts: AndroidContacts,
    private val genband: GenbandContactModule, private val genbandNames: GenbandNameFormatterHolder,
    private val ldap: () -> LdapModule?, private val voiceMailName: String,
) : JavaFunction1<String, FindContactResult> {
    override fun apply(number: String): FindContactResult? {
        // A blank input returns null before any source is queried.
        if (number.isBlank()) return null
        val address = number.substringAfter(':')
        // For "sip:100@pbx", address is "100@pbx" and user is "100"; an input without a colon or
        // an at-sign passes through these steps unchanged.
        val user = address.substringBefore('@')
        // Each ?: runs the next lookup only when the one before gave null; the buddy lookup adds
        // sip: to an input without a scheme because buddy keys carry one.
        return accounts.getAccounts().firstOrNull { it.getStr(EAccountSetting.VoiceMailNumber) == user }?.let { FindContactResult.VoiceMail(voiceMailName) }
            ?: buddies.getBuddyByNewKey(if (':' in number) number else "sip:$number")?.let { FindContactResult.Xmpp(it) }
            ?: localContact(user)?.let { FindContactResult.LocalContact(it) }
            ?: genband.getFriendList(BuddyAvailability.All)
                .firstOrNull { friend -> friend.uniqueIdentifier == address || friend.phones.any { Validator.getSanitizedPhoneNumber(it.number ?: "") == user } }
                ?.let { FindContactResult.Genband(it, genbandNames.current.formatNameForDisplay(it)) }
            ?: ldap()?.getContact(address, null)?.let { FindContactResult.Ldap(LdapContactDataConversion.mapLdapContactToContact(it)) }
    }

    /**
     * A SecurityException, which Android raises without the contacts permission, is logged and
     * treated as no match, so the later sources are still tried.
     */
    private fun localContact(number: String): Contact? = try {
        contacts.getContactIdByNumber(number)?.let(contacts::getContactById)
    } catch (e: SecurityException) {
        Log.w(TAG, "contacts can't be read: " + e.message)
        null
    }

    companion object {
        private const val TAG = "FindContactByNumber"
    }
}
