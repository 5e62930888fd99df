/*
 * Holds the open conversation's message list and the user's selection in it. setChatData picks the
 * conversation and subscribes to database change events for it; each event, and each explicit
 * refresh, runs load on the executor. load reads the first page from the database and maps each
 * message to a row item. It publishes the list through items, drops selected ids that are no
 * longer loaded, and reports the page size to the list-loaded callback. Row taps, sender names and
 * link parsing go out through the presenter callbacks, while the selection getters read whatever
 * page items last held.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import android.content.Context
import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.ui.main.im.AcceptFileCallback
import com.lanvino.voip.ui.main.im.ListLoadedCallback
import com.lanvino.voip.ui.main.im.ParseHyperlinksCallback
import com.lanvino.voip.ui.main.im.ParticipantNameCallback
import com.lanvino.voip.ui.main.im.ResendCallback
import com.lanvino.voip.ui.main.im.RetryUploadCallback
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executor
import java.util.regex.Pattern

/** The messages of the open conversation, newest page of [PAGE], and the user's selection among them. */
class InstantMessageDataProvider(
    private val context: Context,
    private val getString: (Int) -> String,
    private val listLoaded: ListLoadedCallback,
    private val resend: ResendCallback,
    private val acceptFile: AcceptFileCallback,
    private val retryUpload: RetryUploadCallback,
    private val names: ParticipantNameCallback,
    private val executor: Executor,
    private val fileUpload: FileUpload,
    private val xmppBuddies: XmppBuddies,
    private val accounts: Accounts,
    private val fileDownloads: FileDownloads,
    private val hyperlinks: ParseHyperlinksCallback,
    private val imData: ImData
) {
    /** Text of messages, one per line. */
    class MessagesText(val text: String)

    /**
     * Null until setChatData finds a conversation, and again after clean; load then publishes an
     * empty list.
     */
    private var conversation: ImConversationData? = null
    /**
     * Subscription to change events for the current conversation, disposed before it is replaced
     * so an earlier conversation cannot trigger reloads.
     */
    private var changes: Disposable? = null
    /**
     * Selected message ids; load changes it on the executor's thread, so every add, remove and
     * membership check takes its lock.
     */
    private val selected = LinkedHashSet<Long>()
    /**
     * Starts at 0, and a BehaviorSubject replays the latest count to each new subscriber.
     */
    private val selectedCount = BehaviorSubject.createDefault(0)

    /**
     * Replays the last loaded page to each new subscriber; empty until the first load finishes.
     */
    val items: BehaviorSubject<List<MessageListItemData>> = BehaviorSubject.createDefault(emptyList())
    val selectedMessageCountObservable: Observable<Int> = selectedCount

    /**
     * A non-null conversation wins over the chat room; with both null there is no subscription and
     * load publishes an empty list.
     */
    fun setChatData(conversation: ImConversationData?, chatRoom: ChatRoom?) {
        changes?.dispose()
        // A chat room's messages are kept under its own conversation.
        this.conversation = conversation ?: chatRoom?.let { imData.getConversationById(it.id) }
        // Only events carrying this conversation's id reload: with conversation id 7 open, an
        // event for 7 reloads and one for 8 is ignored.
        changes = this.conversation?.let { conv -> imData.messagesChanged.filter { it == conv.id }.subscribe { load() } }
        load()
    }

    /**
     * conversation is read once into conv, so a setChatData or clean that runs during the load
     * cannot switch conversations halfway through it.
     */
    private fun load() = executor.execute {
        val conv = conversation
        // Always offset 0 and at most PAGE (50) messages, so each load replaces the page rather
        // than appending to it.
        val list = conv?.let { imData.getNMessageWithOffsetForConversation(it.id, 0, PAGE).map { m -> item(m, it) } }.orEmpty()
        items.onNext(list)
        // Keeps only ids still on the page: selection {3, 9} with loaded ids {9, 10} becomes {9}.
        synchronized(selected) { selected.retainAll(list.map { it.id }.toSet()) }
        selectedCount.onNext(selected.size)
        listLoaded.onListLoaded(list.size)
    }

    /** A message that carries a shared file's address is a file share item; an upload's message names its file. */
    private fun item(m: InstantMessageData, conv: ImConversationData) = when {
        // The file-share check comes first, so a message that is both a share address and a known
        // upload becomes a share item.
        fileUpload.isFileShareUrl(m.message) -> MessageListItemData.CpFileShareMessage(m, conv)
        // Only these items get a conversationMessage, which onItemClicked needs before it routes a
        // failed row to retryUpload.
        fileUpload.uploads.containsKey(m.externalId) -> object : MessageListItemData(m, conv) {
            override val conversationMessage = ConversationMessage(m.message)
        }
        else -> MessageListItemData(m, conv)
    }

    /** A room message from another member, kept as "address: text", names its sender as the conversation does. */
    fun senderNamed(item: MessageListItemData): String {
        // substringBefore returns "" when ": " is absent. Example: incoming "bob@host: hi" looks
        // up "xmpp:bob@host" and, if that gives "Bob", returns "Bob: hi"; a null name leaves the
        // text as it was.
        val from = item.rawText.substringBefore(": ", "")
        return if (from.isEmpty() || !MessageStatus.fromStatusId(item.status).flag.isIncoming) item.rawText
        else (names.participantName("xmpp:$from") ?: from) + item.rawText.substring(from.length)
    }

    /** With hyperlink parsing on, the web addresses, phone numbers and SIP addresses of [text] are links. */
    fun links(text: String): CharSequence = if (!hyperlinks.shouldParseHyperlinks()) text else SpannableString(text).also {
        Linkify.addLinks(it, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        Linkify.addLinks(it, SIP_ADDRESS, "sip:")
        // A number inside a SIP address is part of the address's link, not a link of its own.
        val spans = it.getSpans(0, it.length, URLSpan::class.java)
        // A link is removed when its start and end both lie within another span whose url starts
        // with "sip:"; the identity check keeps each SIP span from matching itself.
        spans.filter { link -> spans.any { sip -> sip !== link && sip.url.startsWith("sip:") && it.getSpanStart(sip) <= it.getSpanStart(link) && it.getSpanEnd(link) <= it.getSpanEnd(sip) } }
            .forEach(it::removeSpan)
    }

    /**
     * This and triggerRefresh both run a full load on the executor; neither updates the list in
     * place.
     */
    fun notifyDataSetChanged() = load()

    fun triggerRefresh() = load()

    /**
     * items keep the last page until the next load, which then publishes an empty list because
     * conversation is null.
     */
    fun clean() {
        changes?.dispose()
        conversation = null
    }

    fun isSelected(id: Long) = synchronized(selected) { id in selected }

    /**
     * remove returns false when the id was absent, and only then is it added, so each call flips
     * the id's membership.
     */
    fun toggleSelection(id: Long) {
        synchronized(selected) { if (!selected.remove(id)) selected.add(id) }
        selectedCount.onNext(selected.size)
    }

    fun clearSelection() {
        synchronized(selected) { selected.clear() }
        selectedCount.onNext(0)
    }

    /** A tap on a row: a failed upload or message is sent again, an offered file is accepted. */
    fun onItemClicked(item: MessageListItemData) = when {
        // Branches are tried in order, so a failed upload row is retried as an upload even if its
        // status is also an outgoing error; any other row does nothing.
        item.conversationMessage != null && MessageStatus.fromStatusId(item.status).flag == MessageFlag.OUT_FAILED -> retryUpload.retryUpload(item)
        item.status in ImStatusData.OUTGOING_ERROR_STATE_LIST -> resend.resend(item)
        MessageStatus.fromStatusId(item.status).isWaitingForUserPrompt() -> acceptFile.acceptFile(item)
        else -> Unit
    }

    /**
     * Follows the page's order, not the order of selection.
     */
    val selectedUIMessages: List<MessageListItemData>
        get() = items.value.orEmpty().filter { isSelected(it.id) }

    /**
     * Rows whose instantMessageData is null are left out.
     */
    val selectedFileTransferMessages: List<MessageListItemData>
        get() = selectedUIMessages.filter { it.instantMessageData?.isTransfer == true }

    /** Conference invites come with the second part of messaging. */
    val selectedConferenceInvitesMessages: List<MessageListItemData>
        get() = emptyList()

    /**
     * Joins the raw text of selected non-transfer rows with newlines; with none selected the text
     * is empty.
     */
    fun getSelectedMessagesAsString() = MessagesText(selectedUIMessages.filter { it.instantMessageData?.isTransfer != true }.joinToString("\n") { it.rawText })

    val selectedMessagesAsStringThatCanBeSharedTogetherAsOneMessage: MessagesText
        get() = getSelectedMessagesAsString()

    /**
     * Reads the database, not the page, so it also works for ids that are not loaded; null for a
     * missing id or a transfer.
     */
    fun getSelectedMessageAsString(id: Long): String? = imData.getMessageById(id)?.takeIf { !it.isTransfer }?.message

    /**
     * Looks only in the currently loaded page.
     */
    fun getMessageWithId(id: Long): MessageListItemData? = items.value.orEmpty().firstOrNull { it.id == id }

    /** Deletes the selected messages; the selection stays until the list reloads. */
    fun deleteSelectedMessages() = selectedUIMessages.forEach { imData.deleteMessage(it.instantMessageData!!) }

    /**
     * Does nothing when no message has this id.
     */
    fun deleteMessageWithDbId(id: Long) {
        imData.getMessageById(id)?.let { imData.deleteMessage(it) }
    }

    companion object {
        const val PAGE = 50
        /**
         * Optional "sip:", a user part of word characters, dots, pluses or hyphens, "@", then a
         * host of at least two dot-separated labels, so "a@host" never matches.
         */
        private val SIP_ADDRESS = Pattern.compile("(sip:)?[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")
    }
}
