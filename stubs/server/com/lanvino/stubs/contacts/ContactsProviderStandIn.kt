/*
 * Stand-in for Android's contacts provider, which is part of the phone and which Robolectric lacks:
 * a content provider that serves the contacts it was given, from memory. It answers
 * ContactsContract.PhoneLookup (the contacts with a number that Android's PhoneNumberUtils matches),
 * ContactsContract.Contacts (id, display name, photo; all, or one by the id at the end of the
 * address) and ContactsContract.CommonDataKinds.Phone (contact id and number of each number), narrowed
 * by a selection of the form "column = ?". A run or a test registers it with [register] under
 * Robolectric and adds to [contacts].
 */
package com.lanvino.stubs.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class ContactsProviderStandIn : ContentProvider() {
    class Contact(val id: Long, val displayName: String, val numbers: List<String> = emptyList(), val photoUri: String? = null)

    val contacts = mutableListOf<Contact>()

    override fun onCreate() = true

    private fun Contact.row() = mapOf(Contacts._ID to id, Contacts.DISPLAY_NAME to displayName, Contacts.PHOTO_URI to photoUri)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val rows: List<Map<String, Any?>> = when {
            uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString()) ->
                contacts.filter { contact -> contact.numbers.any { PhoneNumberUtils.compare(it, uri.lastPathSegment) } }.map { it.row() }
            uri.toString().startsWith(Phone.CONTENT_URI.toString()) ->
                contacts.flatMap { contact -> contact.numbers.map { mapOf(Phone.CONTACT_ID to contact.id, Phone.NUMBER to it) } }
            uri.toString().startsWith(Contacts.CONTENT_URI.toString()) -> {
                val id = uri.lastPathSegment?.toLongOrNull()
                contacts.filter { id == null || it.id == id }.map { it.row() }
            }
            else -> emptyList()
        }
        val column = selection?.substringBefore('=')?.trim()
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        val cursor = MatrixCursor(columns)
        rows.filter { column == null || it[column]?.toString() == selectionArgs?.get(0) }
            .forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers a provider that serves [contacts] as Android's contacts provider. */
        fun register(vararg contacts: Contact): ContactsProviderStandIn =
            Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
                .also { it.contacts += contacts }
    }
}
