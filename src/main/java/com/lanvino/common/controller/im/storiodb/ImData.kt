/*
 * Reads and writes the conversations and messages tables of the current owner's SQLite database,
 * and announces each change through Rx subjects. Every read goes through conversations() or
 * messages(), which map cursor columns by position. Each message write pushes the affected
 * conversation id to messagesChanged, and a deletion pushes the removed conversation to
 * conversationRemoved. ChatRepo keeps chat rooms in the same conversations table and adds an
 * in-memory roster for each room.
 */
package com.lanvino.common.controller.im.storiodb

import android.content.ContentValues
import android.database.Cursor
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.v2.Jid
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

/** The one-on-one conversations and their messages, in the current owner's database. */
class ImData(private val ownedDb: OwnedImDatabase) {
    /**
     * The chat rooms: each is kept as a conversation of type PCR_GROUPCHAT with the room's address as
     * its participants and the room's kind as its remote key; the room's messages are its messages. Its
     * members and invitees are kept as the SDK last reported them.
     */
    class ServerRoomsRepo {
        fun get(jid: Jid): LocalRoomInfo? = null
    }

    /**
     * Inner so it can use the outer database and query helpers; rooms have no table of their own.
     */
    inner class ChatRepo {
        val serverRoomsRepo = ServerRoomsRepo()
        val onRoomUpdatedObservable: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
        /**
         * Member, invited and owner lists keyed by the room's raw address. They are held only in
         * memory, so a room read before setRoster gets three empty lists.
         */
        private val rosters = ConcurrentHashMap<String, Triple<List<String>, List<String>, List<String>>>()
        val onRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()

        /**
         * Only PCR_GROUPCHAT rows become rooms; other rows and null give null. The remote key must
         * be a Kind name, or valueOf throws. The user is owner of every GroupChat, and of any
         * other kind when owners holds "xmpp:" plus the account id, e.g. "xmpp:u@host" for account
         * "u@host".
         */
        private fun room(c: ImConversationData?) = c?.takeIf { it.type == ChatType.PCR_GROUPCHAT.typeId }?.let {
            val kind = ChatRoom.Kind.valueOf(it.remoteKey)
            val (members, invited, owners) = rosters[it.participants] ?: Triple(emptyList<String>(), emptyList(), emptyList())
            ChatRoom(it.id, it.type, kind, Jid.fromString(it.participants!!), ChatRoomState.ACTIVE, "", it.displayName, it.accountId,
                false, kind == ChatRoom.Kind.GroupChat || "xmpp:${it.accountId}" in owners, true, it.publicRoom, it.creationTime, members, owners, invited)
        }

        fun getChatRoom(id: Long): ChatRoom? = room(getConversationById(id))
        /**
         * Matches participants against jid.rawValue, the same key that setRoster uses for rosters.
         */
        fun getChatRoomByJid(jid: Jid): ChatRoom? =
            room(conversations("type = ? AND participants = ?", ChatType.PCR_GROUPCHAT.typeId.toString(), jid.rawValue).firstOrNull())

        /**
         * An existing room for the address is returned unchanged, so a later call with another
         * kind or name keeps the first. Otherwise a row is inserted and read back; a failed insert
         * returns -1, no row matches and the !! throws.
         */
        fun addChatRoom(kind: ChatRoom.Kind, jid: Jid, name: String, accountId: String, publicRoom: Boolean = false, creationTime: Long = 0): ChatRoom = getChatRoomByJid(jid)
            ?: getChatRoom(db.insert("conversations", null, ContentValues().apply {
                put("type", ChatType.PCR_GROUPCHAT.typeId)
                put("remote_key", kind.name)
                put("participants", jid.rawValue)
                put("account_id", accountId)
                put("display_name", name)
                put("public_room", publicRoom)
                put("creation_time", creationTime)
            }))!!

        /** The room's [members], [invited] and [owners] buddy keys, as the SDK reports them. */
        fun setRoster(jid: Jid, members: List<String>, invited: List<String>, owners: List<String>) {
            rosters[jid.rawValue] = Triple(members, invited, owners)
            // The new lists are pushed only when the room already exists in the database.
            getChatRoomByJid(jid)?.let { onRoomUpdatedObservable.onNext(listOf(it)) }
        }

        fun getTextMessagesForChatRoomWithErrorStatus(id: Long): List<com.lanvino.common.controller.im.roomdb.entities.Message> = emptyList()
        fun getOnRoomAddedObservable(): Observable<List<ChatRoom>> = onRoomAdded
    }

    val chatRepo = ChatRepo()

    /** A conversation that was deleted. */
    val conversationRemoved: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()

    /** The id of each conversation whose messages changed. */
    val messagesChanged: Subject<Long> = PublishSubject.create<Long>().toSerialized()

    /**
     * A getter, so each use reads ownedDb.current anew rather than keeping one database.
     */
    private val db get() = ownedDb.current.writableDatabase

    /**
     * Columns are read in table order: id, type, remote_key, participants, account_id,
     * display_name, public_room, creation_time. A nonzero public_room means true, and NULL reads
     * as false. Rows are ordered by id, and the cursor is closed once the list is built.
     */
    private fun conversations(where: String, vararg args: String): List<ImConversationData> =
        db.query("conversations", null, where, args, null, null, "id").use { c ->
            generateSequence { if (c.moveToNext()) ImConversationData(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6) != 0, c.getLong(7)) else null }.toList()
        }

    private fun messages(where: String, vararg args: String, order: String = "time, id", limit: String? = null): List<InstantMessageData> =
        db.query("messages", null, where, args, null, null, order, limit).use { c -> generateSequence { if (c.moveToNext()) message(c) else null }.toList() }

    /**
     * Columns by position: id, conversation_id, external_id, message, time, status.
     */
    private fun message(c: Cursor) = InstantMessageData(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getLong(4), c.getInt(5))

    fun getConversationById(id: Long): ImConversationData? = conversations("id = ?", id.toString()).firstOrNull()

    /** The conversation of [accountId] with [participants] of [type], made when there is none. */
    @Synchronized
    fun getOrCreateConversation(type: ChatType, participants: String, accountId: String, displayName: String? = null): ImConversationData =
        conversations("type = ? AND participants = ? AND account_id = ?", type.typeId.toString(), participants, accountId).firstOrNull()
            ?: getConversationById(db.insert("conversations", null, ContentValues().apply {
                // The method is synchronized on this ImData, so concurrent callers can't both miss
                // the lookup above and insert twice.
                put("type", type.typeId)
                // For a one-on-one conversation the remote key is the participants string itself;
                // rooms store their Kind here instead.
                put("remote_key", participants)
                put("participants", participants)
                put("account_id", accountId)
                put("display_name", displayName)
            }))!!

    /**
     * Returns the new row id, or -1 if the insert fails; messagesChanged fires either way.
     */
    fun addMessage(conversationId: Long, externalId: String, text: String, time: Long, status: Int): Long {
        val id = db.insert("messages", null, ContentValues().apply {
            put("conversation_id", conversationId)
            put("external_id", externalId)
            put("message", text)
            put("time", time)
            put("status", status)
        })
        messagesChanged.onNext(conversationId)
        return id
    }

    /**
     * An unknown externalId returns without writing or announcing anything. When several messages
     * share an external id, the oldest is the one changed.
     */
    fun setStatus(externalId: String, status: Int) {
        val message = getMessageByExternalId(externalId) ?: return
        db.update("messages", ContentValues().apply { put("status", status) }, "id = ?", arrayOf(message.id.toString()))
        messagesChanged.onNext(message.conversationId)
    }

    /** Marks the conversation's unread incoming messages read. */
    fun markRead(conversationId: Long) {
        // Only rows still INCOMING_UNREAD change; messagesChanged fires even when none did.
        db.update("messages", ContentValues().apply { put("status", ImStatusData.INCOMING_READ) }, "conversation_id = ? AND status = ?",
            arrayOf(conversationId.toString(), ImStatusData.INCOMING_UNREAD.toString()))
        messagesChanged.onNext(conversationId)
    }

    fun getMessageById(id: Long): InstantMessageData? = messages("id = ?", id.toString()).firstOrNull()

    /**
     * Ordered by time, then id, so the oldest match wins.
     */
    fun getMessageByExternalId(externalId: String): InstantMessageData? = messages("external_id = ?", externalId).firstOrNull()

    /**
     * Reads the whole conversation oldest first, then keeps the statuses in
     * OUTGOING_ERROR_STATE_LIST. The helper sorts newest first, applies SQLite's "LIMIT offset,
     * count" and reverses. For times 1 to 10, offset 2 and count 3 select 8, 7, 6 and return 6, 7,
     * 8.
     */
    fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long): List<InstantMessageData> =
        getNMessageWithOffsetForConversation(conversationId, 0, Int.MAX_VALUE).filter { it.status in ImStatusData.OUTGOING_ERROR_STATE_LIST }

    /** The newest [count] messages after skipping the newest [offset], oldest first. */
    fun getNMessageWithOffsetForConversation(conversationId: Long, offset: Int, count: Int): List<InstantMessageData> =
        messages("conversation_id = ?", conversationId.toString(), order = "time DESC, id DESC", limit = "$offset, $count").reversed()

    /**
     * Announces the message's conversation even if no row had that id.
     */
    fun deleteMessage(message: InstantMessageData) {
        db.delete("messages", "id = ?", arrayOf(message.id.toString()))
        messagesChanged.onNext(message.conversationId)
    }

    /** Deletes the conversation with its messages; the number of conversations deleted, or -1 without one. */
    fun deleteConversation(conversation: ImConversationData?): Int {
        conversation ?: return -1
        // Messages are deleted first; the event below fires even when no conversation row matched.
        db.delete("messages", "conversation_id = ?", arrayOf(conversation.id.toString()))
        val deleted = db.delete("conversations", "id = ?", arrayOf(conversation.id.toString()))
        conversationRemoved.onNext(conversation)
        return deleted
    }

    fun removeConversation(conversation: ImConversationData) {
        // Same as deleteConversation, with the count dropped.
        deleteConversation(conversation)
    }
}
