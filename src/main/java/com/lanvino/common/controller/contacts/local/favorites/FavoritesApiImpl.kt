package com.lanvino.common.controller.contacts.local.favorites

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.contacts.local.AndroidContacts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** The favorites of each settings owner, kept in the app's database, and the numbers of their contacts. */
class FavoritesApiImpl(context: Context, private val settings: Settings, private val contacts: AndroidContacts) {
    class FavoritePhoneNumber(val formattedNumber: String)

    private val database = object : SQLiteOpenHelper(context, "favorites.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE favorites (owner TEXT NOT NULL, contact_id TEXT NOT NULL, name TEXT, preferred_address TEXT, " +
                "PRIMARY KEY (owner, contact_id))"
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    private val changes = BehaviorProcessor.createDefault(GenericSignal).toSerialized()

    private val owner: String
        get() = settings.owner ?: ""

    /** The current owner's favorites, again after each change. */
    val allFavoritesByCurrentOwnerFlowable: Flowable<List<FavoriteDataItem>>
        get() = changes.map { favorites("owner = ?", owner) }

    /** The current owner's favorite of the contact with [contactId]. */
    fun getFavoriteItemByCurrentOwner(contactId: Int): FavoriteDataItem? =
        favorites("owner = ? AND contact_id = ?", owner, contactId.toString()).firstOrNull()

    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): List<FavoritePhoneNumber> =
        contacts.getContactById(favorite.contactID)?.phones.orEmpty().mapNotNull { it?.number }.map(::FavoritePhoneNumber)

    /** Remembers [number] as the one to call the favorite on, when asked to. */
    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String, rememberChoice: Boolean) {
        if (!rememberChoice) return
        favorite.preferredAddress = number
        addFavorite(favorite)
    }

    /** Adds the favorite for the current owner, or saves it. */
    fun addFavorite(favorite: FavoriteDataItem) = change {
        val values = ContentValues().apply {
            put("owner", owner)
            put("contact_id", favorite.contactID)
            put("name", favorite.name)
            put("preferred_address", favorite.preferredAddress)
        }
        insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeFavorite(favorite: FavoriteDataItem) = change {
        delete("favorites", "owner = ? AND contact_id = ?", arrayOf(owner, favorite.contactID))
    }

    /** Removes all of the current owner's favorites; whether there were any. */
    fun clearAllFavorites(): Boolean = change { delete("favorites", "owner = ?", arrayOf(owner)) } > 0

    private fun <T> change(write: SQLiteDatabase.() -> T): T = database.writableDatabase.write().also { changes.onNext(GenericSignal) }

    private fun favorites(where: String, vararg values: String): List<FavoriteDataItem> =
        database.readableDatabase.query("favorites", arrayOf("contact_id", "name", "preferred_address"), where, values, null, null, null)
            .use { cursor ->
                generateSequence {
                    if (cursor.moveToNext()) FavoriteDataItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)) else null
                }.toList()
            }
}
