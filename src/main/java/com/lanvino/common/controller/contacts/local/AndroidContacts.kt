package com.lanvino.common.controller.contacts.local

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.PhoneLookup
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** The contacts of Android's contacts provider. */
class AndroidContacts(private val resolver: ContentResolver) {
    /** The contact with the id, with its name, photo and numbers; null when there is none. */
    fun getContactById(id: String): Contact? {
        val contactId = id.toLongOrNull() ?: return null
        val row = rows(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), arrayOf(Contacts.DISPLAY_NAME, Contacts.PHOTO_URI))
            .firstOrNull() ?: return null
        return Contact(Contact.Type.LOCAL, id).apply {
            displayName = row[0]
            photoUri = row[1]
            phones = rows(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), Phone.CONTACT_ID, id)
                .map { PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_OTHER, it[0]) }.toMutableList()
        }
    }

    /** The id of a contact that has [number], as Android matches numbers; an address (with '@') only as it is. */
    fun getContactIdByNumber(number: String): String? =
        if ('@' in number) rows(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID), Phone.NUMBER, number).firstOrNull()?.get(0)
        else rows(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), arrayOf(PhoneLookup._ID)).firstOrNull()?.get(0)

    private fun rows(uri: Uri, columns: Array<String>, where: String? = null, value: String? = null): List<List<String?>> =
        resolver.query(uri, columns, where?.let { "$it = ?" }, value?.let { arrayOf(it) }, null)?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) columns.indices.map(cursor::getString) else null }.toList()
        }.orEmpty()
}
