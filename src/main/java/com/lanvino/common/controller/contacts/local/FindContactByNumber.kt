package com.lanvino.common.controller.contacts.local

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.util.Log

/** Looks a number up in Android's contacts; null when no contact has it or the contacts can't be read. */
class FindContactByNumber(private val contentResolver: ContentResolver) : JavaFunction1<String, FindContactResult> {
    override fun apply(number: String): FindContactResult? {
        if (number.isBlank()) return null
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return try {
            contentResolver.query(uri, arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI), null, null, null)?.use {
                if (it.moveToFirst()) FindContactResult.LocalContact(Contact(Contact.Type.LOCAL, it.getString(0)).apply { displayName = it.getString(1); photoUri = it.getString(2) })
                else null
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "contacts can't be read: " + e.message)
            null
        }
    }

    companion object {
        private const val TAG = "FindContactByNumber"
    }
}
