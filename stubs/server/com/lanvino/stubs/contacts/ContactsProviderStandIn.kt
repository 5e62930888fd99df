/*
 * Stand-in for Android's contacts provider, which is part of the phone and which Robolectric lacks:
 * a plain content provider that serves the contacts it was given from one in-memory list. It answers
 * ContactsContract.PhoneLookup (a number, matched as Android's PhoneNumberUtils compares numbers) and
 * plain Contacts and Phone queries. A test registers it with [ContactsProviderStandIn.register].
 */
package com.lanvino.stubs.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class ContactsProviderStandIn : ContentProvider() {
    class Contact(val id: Long, val displayName: String, val number: String)

    val contacts = mutableListOf<Contact>()

    /** Adds a contact with one phone number. */
    fun add(displayName: String, number: String) {
        contacts.add(Contact(contacts.size + 1L, displayName, number))
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val rows = when {
            uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString()) ->
                contacts.filter { PhoneNumberUtils.compare(it.number, uri.lastPathSegment) }
            else -> contacts
        }
        val columns = projection ?: arrayOf(BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME, Phone.NUMBER)
        val cursor = MatrixCursor(columns)
        rows.forEach { contact -> cursor.addRow(columns.map { column(contact, it) }) }
        return cursor
    }

    private fun column(contact: Contact, name: String): Any? = when (name) {
        BaseColumns._ID, Phone.CONTACT_ID -> contact.id
        ContactsContract.Contacts.DISPLAY_NAME -> contact.displayName
        Phone.NUMBER -> contact.number
        else -> null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers a provider under the contacts' authority, holding [contacts] (name to number). */
        fun register(vararg contacts: Pair<String, String>): ContactsProviderStandIn =
            Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY).also { provider ->
                contacts.forEach { provider.add(it.first, it.second) }
            }
    }
}
