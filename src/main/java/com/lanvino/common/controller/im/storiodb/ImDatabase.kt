package com.lanvino.common.controller.im.storiodb

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The conversations and messages of one settings owner, in a database of its own. */
class ImDatabase private constructor(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, remote_key TEXT, participants TEXT, account_id TEXT, display_name TEXT, public_room INTEGER, creation_time INTEGER)")
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, external_id TEXT, message TEXT, time INTEGER, status INTEGER)")
    }

    /** Version 2 keeps whether a room is public and when it was made. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN public_room INTEGER")
            db.execSQL("ALTER TABLE conversations ADD COLUMN creation_time INTEGER")
        }
    }

    companion object {
        fun create(context: Context, owner: String?): ImDatabase =
            ImDatabase(context, "im_" + (owner ?: "").replace(Regex("[^A-Za-z0-9@._-]"), "_") + ".db")
    }
}
