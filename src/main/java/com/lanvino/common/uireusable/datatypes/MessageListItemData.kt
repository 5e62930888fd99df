/*
 * Wraps an optional stored message and its conversation for one list row. The getters fall back to
 * 0 or empty text when there is no message, and the subclasses mark file-share rows.
 */
package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer

/** One row of a conversation's message list. */
open class MessageListItemData(val instantMessageData: InstantMessageData?, val conversation: ImConversationData) {
    /** The text of a message of the room or file share service; they come with the second part of messaging. */
    class ConversationMessage(val text: String?)

    class CpFileShareMessage(data: InstantMessageData, conversation: ImConversationData) : MessageListItemData(data, conversation) {
        val canBeForwarded: Boolean = false
    }

    class CpFileShareThumbnail(data: InstantMessageData, conversation: ImConversationData) : MessageListItemData(data, conversation)

    /**
     * With no message the id is 0, so every row without data shares that id.
     */
    val id: Long get() = instantMessageData?.id ?: 0
    val externalId: String get() = instantMessageData?.externalId ?: ""
    val rawText: String get() = instantMessageData?.message ?: ""
    val status: Int get() = instantMessageData?.status ?: 0
    val time: Long get() = instantMessageData?.time ?: 0
    open val conversationMessage: ConversationMessage? get() = null
    open val fileInfo: FileInfo? get() = null

    /**
     * True only for a stored transfer with file info. The base fileInfo is null, so this is false
     * unless a subclass overrides fileInfo.
     */
    fun isTransferValidForForwarding(): Boolean = instantMessageData?.isTransfer == true && fileInfo != null
}
