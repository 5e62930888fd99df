/*
 * Shows one conversation: the presenter holds its state, and the presenter's dataProvider streams
 * the message rows and tracks which rows are selected. onStart connects the presenter's Rx streams
 * to views. onStop clears them, saves the unsent input and ends the typing state. The adapter
 * chooses, for each message, an image row, an invite row or a plain text row, and the text rows
 * get clickable address links. User actions go to the presenter, which answers with events that
 * onPresenterEvent turns into toasts, dialogs or coordinator navigation. Menu items that open the
 * friend picker record their label in picking, so onNewMessage can tell what the picker's answer
 * is for.
 */
package com.lanvino.voip.ui.main.im

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.calllog.db.asFlowable
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.databinding.ImMessageItemIncomingImageBinding
import com.lanvino.common.databinding.ImMessageItemIncomingInviteBinding
import com.lanvino.common.databinding.ImMessageItemOutgoingImageBinding
import com.lanvino.common.databinding.ImMessageItemOutgoingInviteBinding
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.TextListAdapter
import com.lanvino.common.uireusable.afterChange
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ConvScreenBinding
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URLConnection

/**
 * One conversation, opened with the bundle that ConvPresenter.initConversation reads: its title,
 * subtitle and participants, its messages, the input with send, the typing indicator and a menu of
 * what the presenter allows. A long press selects a message; a tap on a failed one sends it again.
 */
class ConvScreen : AbstractScreen<ConvPresenter, ConvScreenBinding>() {
    /** The conversation that a conversation list should select; null clears the selection. */
    class SelectConversation(val conversation: Conversation?)

    /**
     * Holds every subscription made in onStart. clear in onStop disposes them but keeps the
     * container usable for the next start.
     */
    private val disposables = CompositeDisposable()
    /** The menu item (its label) that the friend picker's answer is for. */
    private var picking = 0
    /**
     * Registered in onCreate under TAKE_PHOTO and unregistered in onDestroy. The camera menu item
     * launches it.
     */
    private var takePicture: ActivityResultLauncher<Uri>? = null
    /**
     * The three lambdas give a row's text, handle a tap and turn a long press into a selection
     * toggle. The overrides below replace text rows with their own layouts for files and
     * invitations.
     */
    private val adapter: TextListAdapter<MessageListItemData> = object : TextListAdapter<MessageListItemData>(emptyList(), { rowText(it) }, { onItemClicked(it) }, { _, item -> select(item) }) {
        /** Files and images show in the image items, room invitations in the invite items, the rest as text. */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            val status = MessageStatus.fromStatusId(item.status)
            return when {
                // The invite test comes before the file test, so a message whose text parses as a
                // room invite shows as an invite even if it is also a transfer. Type 0 leaves the
                // row to the base adapter.
                invitedRoom(item) != null -> if (status.flag.isIncoming) INCOMING_INVITE else OUTGOING_INVITE
                item is MessageListItemData.CpFileShareMessage || item.instantMessageData?.isTransfer == true ->
                    if (status.flag.isIncoming) INCOMING_IMAGE else OUTGOING_IMAGE
                else -> 0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Only types 1 to 4 get a layout here. Type 0 returns the base adapter's holder, which
            // has no binding in its tag.
            val binding = when (viewType) {
                INCOMING_IMAGE -> ImMessageItemIncomingImageBinding.inflate(inflater, parent, false)
                OUTGOING_IMAGE -> ImMessageItemOutgoingImageBinding.inflate(inflater, parent, false)
                INCOMING_INVITE -> ImMessageItemIncomingInviteBinding.inflate(inflater, parent, false)
                OUTGOING_INVITE -> ImMessageItemOutgoingInviteBinding.inflate(inflater, parent, false)
                else -> return super.onCreateViewHolder(parent, viewType)
            }
            // The binding is stored in the view's tag, so onBindViewHolder can tell the layouts
            // apart by the tag's type.
            return object : RecyclerView.ViewHolder(binding.root) {}.also { it.itemView.tag = binding }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Text rows fall to the else branch. LinkMovementMethod makes the ClickableSpans from
            // offerAddresses react to taps.
            when (val b = holder.itemView.tag) {
                is ImMessageItemIncomingImageBinding -> bindImage(item, b.root, b.imItemTitle, b.imItemDescription, b.imItemFilePlaceholderContainer,
                    b.imItemFinalImageContainer, b.imItemFinalImage, b.imItemCancelButton, b.imItemAcceptButton, b.imItemDeclineButton)
                is ImMessageItemOutgoingImageBinding -> bindImage(item, b.root, b.imItemTitle, b.imItemDescription, b.imItemFilePlaceholderContainer,
                    b.imItemFinalImageContainer, b.imItemFinalImage, b.imItemCancelButton, null, null)
                is ImMessageItemIncomingInviteBinding -> bindInvite(item, b.root, b.imItemTitle, b.imItemDescription, b.imItemJoinButton, b.imItemShareButton)
                is ImMessageItemOutgoingInviteBinding -> bindInvite(item, b.root, b.imItemTitle, b.imItemDescription, b.imItemJoinButton, b.imItemShareButton)
                else -> super.onBindViewHolder(holder, position).also { (holder.itemView as TextView).movementMethod = LinkMovementMethod.getInstance() }
            }
        }
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = ConvScreenBinding.inflate(inflater)

    override fun getPresenterClass() = ConvPresenter::class.java

    override fun getTitle(): String = presenter.getTitle()

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Up

    private val dataProvider: InstantMessageDataProvider
        get() = presenter.dataProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.convMessages.layoutManager = LinearLayoutManager(activity)
        binding.convMessages.adapter = adapter
        binding.convSend.setOnClickListener {
            // The input is cleared only when sendMessage returns true, so text that was refused
            // stays in the field.
            if (presenter.sendMessage(binding.convInput.text.toString())) binding.convInput.setText("")
        }
        binding.convInput.afterChange {
            // Every edit reports typing, and an empty field reports not typing. The counter shows
            // the character count: 12 typed characters show 12.
            presenter.sendTypingNotification(it.isNotEmpty())
            binding.convSmsCounter.text = it.length.toString()
        }
        binding.convMenu.setOnClickListener { showMenu(it) }
        // The cast requires the host activity to be a ComponentActivity. The callback receives
        // whether a photo was taken, and only then does the presenter handle it.
        takePicture = (activity as ComponentActivity).activityResultRegistry.register(TAKE_PHOTO, ActivityResultContracts.TakePicture()) { taken ->
            if (taken) presenter.handlePhotoFromCamera()
        }
        // The conversation is chosen only from a non-null bundle. Without one, initConversation is
        // not called here.
        savedInstanceState?.let { presenter.initConversation(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the registry key, so that a later onCreate can register TAKE_PHOTO again.
        takePicture?.unregister()
    }

    private fun select(item: MessageListItemData) {
        // The selection lives in the data provider. A full rebind redraws the check marks in both
        // text rows and image rows.
        dataProvider.toggleSelection(item.id)
        adapter.notifyDataSetChanged()
    }

    /** A file or image: its name, its state, the picture once it is on this device, and the buttons that its state allows. */
    private fun bindImage(item: MessageListItemData, root: View, title: TextView, description: TextView, placeholder: View, finalImageContainer: View,
                          finalImage: ImageView, cancel: View, accept: View?, decline: View?) {
        val status = MessageStatus.fromStatusId(item.status)
        // The shown name is the text after the last slash: /files/a.jpg gives a.jpg, and text
        // without a slash is used whole.
        val name = item.rawText.substringAfterLast('/')
        title.text = (if (dataProvider.isSelected(item.id)) "✓ " else "") + name
        description.text = statusText(item)
        // An absolute path is used as it is. Any other text is looked up among the downloads by
        // its name.
        val file = File(item.rawText).takeIf { it.isAbsolute } ?: BriaGraph.fileDownloads.fileFor(name)
        // A picture needs an existing regular file whose name suggests an image type. Everything
        // else shows the placeholder.
        val picture = file.isFile && isImage(file.path)
        // The old drawable is cleared when there is no picture, so a recycled row does not keep a
        // previous image.
        if (picture) GlideApp.with(finalImage).load(file).into(finalImage) else finalImage.setImageDrawable(null)
        finalImageContainer.setVisible(picture)
        placeholder.setVisible(!picture)
        // accept and decline are null in outgoing layouts, so only incoming offers that wait for
        // the user show them.
        accept?.setVisible(status.isWaitingForUserPrompt())
        decline?.setVisible(status.isWaitingForUserPrompt())
        accept?.setOnClickListener { presenter.acceptIncomingFileClicked(item) }
        decline?.setOnClickListener { presenter.rejectFileTransfer(item) }
        // An upload counts only while the message status is in progress, and a download only while
        // it is not done. Cancel shows if either applies.
        val upload = BriaGraph.fileUpload.uploads[item.externalId]?.takeIf { status.isInProgress() }
        val download = presenter.fileDownloads.downloads[messageId(item)]?.takeIf { !it.done }
        cancel.setVisible(upload != null || download != null)
        cancel.setOnClickListener {
            upload?.let { presenter.cancelFileUpload(it) }
            download?.let { presenter.cancelDownload(it) }
            // After cancelling, the provider is asked to refresh so the row shows its new state.
            dataProvider.triggerRefresh()
        }
        root.setOnClickListener { onItemClicked(item) }
        root.setOnLongClickListener { select(item); true }
    }

    /** An invitation to a room: join it, or share its link. */
    private fun bindInvite(item: MessageListItemData, root: View, title: TextView, description: TextView, join: View, share: View) {
        // Invite rows are built only for items whose view type came from a non-null invitedRoom,
        // so the result here is not null.
        val room = invitedRoom(item)!!
        // The title uses the part of the address before '@': team@conference gives team.
        title.text = activity.getString(R.string.tRoomInvite, room.substringBefore('@'))
        description.text = room
        join.setOnClickListener { presenter.joinRoom(room) }
        // Sharing sends the message's raw text through the system chooser, not the parsed address.
        share.setOnClickListener {
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.rawText), null))
        }
        root.setOnClickListener { onItemClicked(item) }
        root.setOnLongClickListener { select(item); true }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // The message rows come from the data provider's stream and replace the adapter's list
        // each time it emits.
        dataProvider.items.observeOn(AndroidSchedulers.mainThread()).subscribe { adapter.setItems(it) }.addTo(disposables)
        presenter.isTypingVisible.observeOn(AndroidSchedulers.mainThread())
            .subscribe { binding.convTyping.setVisible(it) }.addTo(disposables)
        presenter.participantsTextFlowable.observeOn(AndroidSchedulers.mainThread())
            .subscribe { binding.convParticipants.text = it }.addTo(disposables)
        presenter.isParticipantsContainerVisible.observeOn(AndroidSchedulers.mainThread())
            .subscribe { binding.convParticipants.setVisible(it) }.addTo(disposables)
        presenter.privateChatRoomIconIsVisible.observeOn(AndroidSchedulers.mainThread())
            .subscribe { binding.convPrivateRoom.setVisible(it) }.addTo(disposables)
        presenter.smsCharacterCounterVisible.observeOn(AndroidSchedulers.mainThread())
            .subscribe { binding.convSmsCounter.setVisible(it) }.addTo(disposables)
        // A reason not to send (a string id, 0 for none) shows as the input's hint, and Send is off while there is one.
        presenter.canSendMessageFlow.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe { reason ->
            binding.convInput.hint = if (reason == 0) null else getString(reason)
            binding.convSend.isEnabled = reason == 0
        }.addTo(disposables)
        // The header is rebuilt at each start, because header events that arrive while the screen
        // is stopped are not handled.
        updateHeader()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // The unsent input is stored before unsubscribing, and typing is set to false so the other
        // side stops seeing the typing indicator.
        presenter.setLastUnsentMessage(binding.convInput.text)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe(this)
        disposables.clear()
    }

    private fun updateHeader() {
        activity.title = presenter.getTitle()
        binding.convSubtitle.text = presenter.getSubtitleText()
        // A missing presence icon passes 0 instead of a resource id.
        binding.convPresence.setImageResource(presenter.getPresenceIcon() ?: 0)
        // The header can change whether sending is allowed. The new reason arrives through
        // canSendMessageFlow, not through a return value.
        presenter.recalculateCanSendMessage()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            ConvPresenter.Events.GO_UP -> (activity as AbstractActivity).closeScreen()
            ConvPresenter.Events.CONVERSATION_UPDATED, ConvPresenter.Events.TITLE_UPDATED,
            ConvPresenter.Events.CHAT_STATE_CHANGED -> updateHeader()
            ConvPresenter.Events.UPDATE_ACTION_BAR -> {
                updateHeader()
                // Only UPDATE_ACTION_BAR also asks the presenter to validate the conversation
                // after the header is rebuilt.
                presenter.validateConversation()
            }
            ConvPresenter.Events.SHOW_MAX_CALLS_REACHED_TOAST -> toastLong(getString(R.string.tMaxCallsReached))
            ConvPresenter.Events.ON_IM_ERROR -> toastLong((event.data as PhoneController.CallError).description)
            ConvPresenter.Events.SHOW_XMPP_NUMBER_CHOOSER -> chooseNumber(event.data as XmppBuddy)
            ConvPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN -> editContact(event.data as Bundle)
            // The bundle must carry KEY_REMOTE_ADDRESS, or the !! throws.
            ConvPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> addXmppBuddy((event.data as Bundle).getString("KEY_REMOTE_ADDRESS")!!)
            ConvPresenter.Events.SET_INPUT_TEXT -> binding.convInput.setText(event.data as CharSequence?)
            // The data is either an Int string id, which is resolved, or any other value, which is
            // shown through toString.
            ConvPresenter.Events.SHOW_TOAST -> toastLong((event.data as? Int)?.let { getString(it) } ?: event.data.toString())
            ConvPresenter.Events.FORWARD_MESSAGES, ConvPresenter.Events.START_CONVERSATION ->
                coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> copy((event.data as InstantMessageDataProvider.MessagesText).text)
            ConvPresenter.Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD -> copy(event.data as String)
            ConvPresenter.Events.CLEAR_SELECTION -> dataProvider.clearSelection()
            is ConvPresenter.TypedEvent.GoToChatRoom ->
                coordinator.flow(Bundle().apply { putLong(ConvPresenter.KEY_CHAT_ROOM_ID, (event.type as ConvPresenter.TypedEvent.GoToChatRoom).chatRoom.id) }).goTo(EMainScreenList.CONVERSATION)
            else -> Unit
        }
    }

    private fun copy(text: String) {
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        // Any copy ends the selection.
        dataProvider.clearSelection()
    }

    private fun showMenu(anchor: View) {
        val selected = dataProvider.selectedUIMessages
        // This holds an id only when exactly one message is selected. With none or several it is
        // null, and the plural presenter calls are used.
        val single = selected.singleOrNull()?.id
        val menu = PopupMenu(activity, anchor)
        // Adds a labelled item only when visible is true. Returning true from the listener marks
        // the click as handled.
        fun item(label: Int, visible: Boolean, action: () -> Unit) {
            if (visible) menu.menu.add(label).setOnMenuItemClickListener { action(); true }
        }
        // blockingFirst waits on the UI thread for the first value of the presenter's observable.
        item(R.string.tCopy, presenter.copySelectedVisibleObservable.blockingFirst()) {
            if (single != null) presenter.copySelectedMessages(single) else presenter.prepareSelectedMessagesForCopying()
        }
        // Remembers the label and opens the friend picker with an empty bundle. The answer arrives
        // in onNewMessage.
        fun pick(label: Int) = item(label, true) {
            picking = label
            showScreenForResult(EMainScreenList.FRIEND_PICKER, Bundle())
        }
        if (presenter.forwardSelectedVisibleObservable.blockingFirst()) pick(R.string.tForward)
        // Forwarding and forwarding as SMS use the same visibility stream, so they appear
        // together.
        item(R.string.tForwardAsSms, presenter.forwardSelectedVisibleObservable.blockingFirst()) { askSmsNumber(single) }
        item(R.string.tDeleteSelected, presenter.isDeleteSelectedMessagesVisible() && selected.isNotEmpty()) {
            if (single != null) presenter.deleteSelectedMessage(single) else presenter.deleteSelectedMessages()
        }
        // Decline is offered only when exactly one message is selected and that message waits for
        // the user's answer.
        val offered = selected.singleOrNull()?.takeIf { MessageStatus.fromStatusId(it.status).isWaitingForUserPrompt() }
        item(R.string.tDecline, offered != null) { presenter.rejectFileTransfer(offered!!) }
        if (presenter.canAddMoreParticipants()) pick(R.string.tAddParticipants)
        item(R.string.tCall, presenter.canCall()) { presenter.call() }
        item(R.string.tViewContact, presenter.canViewBuddy() || presenter.canViewContact()) {
            val bundle = presenter.getBundleForContactDisplay()!!
            // A bundle with KEY_BUDDY_ID opens the XMPP buddy screen, and any other bundle the
            // contact screen. The !! needs a bundle whenever either view check passed.
            coordinator.flow(bundle).goTo(if (bundle.containsKey(XmppBuddyDisplayPresenter.KEY_BUDDY_ID)) EMainScreenList.XMPP_BUDDY_DISPLAY else EMainScreenList.CONTACT_DISPLAY)
        }
        item(R.string.tSaveBuddy, presenter.canSaveBuddy()) { presenter.handleSaveBuddy() }
        item(R.string.tSaveContact, presenter.canSaveContact()) { presenter.handleSaveContact() }
        if (presenter.canAddToExisting()) pick(R.string.tAddToExisting)
        item(R.string.tStartConference, presenter.getStartConferenceMenuItemVisible()) { presenter.startHostWithParticipantInvite() }
        item(R.string.tInviteToConference, presenter.getInviteToCurrentConferenceMenuItemVisible()) { presenter.inviteParticipantToJoinConf() }
        item(R.string.tLeaveRoom, presenter.isLeaveRoomMenuItemVisible()) { presenter.deleteConversation() }
        item(R.string.tDeleteRoom, presenter.isDeleteChatRoomMenuItemVisible()) { presenter.deleteConversation() }
        // Resend all appears when any row in the adapter's current list failed to send.
        item(R.string.tResendAll, adapter.items.any { MessageStatus.fromStatusId(it.status).flag == MessageFlag.OUT_FAILED }) { presenter.resendAllMessages() }
        item(R.string.tSendFile, presenter.paperClipButtonVisible) { askFilePath() }
        // The camera writes to the presenter's next URI. The callback registered in onCreate
        // handles the result.
        item(R.string.tTakePhoto, presenter.snapAndSendVisible) { takePicture?.launch(presenter.nextUriForCameraActivity) }
        // runBlocking waits on the UI thread for the flow's first value.
        item(R.string.tDeleteConversation, runBlocking { presenter.isDeleteConversationMenuItemVisible().first() }) {
            presenter.handleDeleteConversation()
        }
        showPopupMenu(menu)
    }

    /** The XMPP buddy's numbers; the one picked is called. */
    private fun chooseNumber(buddy: XmppBuddy) {
        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(buddy)
        // The index of the tapped entry maps back into numbers, so the number called is the one
        // shown.
        AlertDialog.Builder(activity).setTitle(R.string.tCall).setItems(numbers.toTypedArray()) { _, which -> presenter.callXmppNumber(numbers[which]) }.show()
    }

    /** A buddy is saved as a friend on the friend edit screen, a contact on Android's own insert screen with the number as mobile. */
    private fun editContact(bundle: Bundle) {
        // A CONTACTS type goes to the system's insert screen. Every other type, including none,
        // goes to the friend edit screen.
        if (bundle.getSerializable("ContactEditPresenter.CONTACT_TYPE") == ContactEditPresenter.ContactType.CONTACTS) {
            activity.startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, bundle.getString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER))
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
        } else coordinator.flow(bundle).goTo(EMainScreenList.FRIEND_EDIT_SCREEN)
    }

    /** The XMPP account's buddies get [address] once the user confirms it. */
    private fun addXmppBuddy(address: String) {
        // The buddy is added only on Yes; No only closes the dialog.
        AlertDialog.Builder(activity).setTitle(R.string.tSaveBuddy).setMessage(address)
            .setPositiveButton(R.string.tYes) { _, _ -> BriaGraph.getXmppBuddies().addBuddy(address) }
            .setNegativeButton(R.string.tNo, null).show()
    }

    private fun askSmsNumber(single: Long?) {
        val input = EditText(activity)
        // The typed text becomes a single phone number. With exactly one message selected only
        // that message is forwarded, otherwise the whole selection is.
        AlertDialog.Builder(activity).setTitle(R.string.tForwardAsSms).setView(input)
            .setPositiveButton(R.string.tSend) { _, _ ->
                val numbers = arrayListOf(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, input.text.toString()))
                if (single != null) presenter.forwardSMSMessageTo(numbers, single) else presenter.forwardSelectedSMSMessagesTo(numbers)
            }.show()
    }

    /** The path of a file on this device to send; a picture goes as an image. */
    private fun askFilePath() {
        val input = EditText(activity)
        // When FileInfo.from returns null for the typed path, the dialog closes and nothing is
        // sent.
        AlertDialog.Builder(activity).setTitle(R.string.tSendFile).setView(input)
            .setPositiveButton(R.string.tSend) { _, _ ->
                val file = FileInfo.from(input.text.toString()) ?: return@setPositiveButton
                // The choice between sending an image and a plain file rests only on the name,
                // through isImage.
                if (isImage(file.pathOrUriAsString)) presenter.sendImages(listOf(file)) else presenter.sendFiles(listOf(file))
            }.show()
    }

    /**
     * The type is guessed from the file name's extension alone: a.png gives image/png and counts,
     * a.txt does not, and an unknown extension gives null and does not count.
     */
    private fun isImage(path: String) = URLConnection.guessContentTypeFromName(path)?.startsWith("image/") == true

    /** A tap on a shared file downloads it, on a failed sent file sends it again; other taps go to the data provider. */
    private fun onItemClicked(item: MessageListItemData) {
        val status = MessageStatus.fromStatusId(item.status)
        val room = invitedRoom(item)
        // The order decides the action: an invite joins the room, a shared file is downloaded, and
        // a failed outgoing transfer without a conversation message is retried. Anything else goes
        // to the data provider.
        if (room != null) presenter.joinRoom(room)
        else if (item is MessageListItemData.CpFileShareMessage) {
            val id = messageId(item)
            // The download is keyed by messageId, the same key bindImage uses to find it and to
            // offer cancel.
            presenter.startADownload(id.conversationId, id, item.rawText, item.rawText.substringAfterLast('/'))
        } else if (status.isOutgoingFT() && status.flag == MessageFlag.OUT_FAILED && item.conversationMessage == null) presenter.retryFileTransfer(item)
        else dataProvider.onItemClicked(item)
    }

    /** A shared file's download goes under its message. */
    private fun messageId(item: MessageListItemData) = ConversationMessageId(ConversationId.OneOnOneId(item.conversation.id), item.id)

    /** The address of the room that the item invites to, when it is ImHelper's room link; a malformed link is a plain text. */
    private fun invitedRoom(item: MessageListItemData) = runCatching { ImHelper.parseRoomInvite(item.rawText) }.getOrNull()?.let { (server, name) -> "$name@$server" }

    /** The friend picker's answer: participants to add, the friend to add the address to, or the buddy or Genband friend to forward the selected messages to. */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // Each id in BUDDY_IDS becomes an XMPP buddy. Ids with no buddy are dropped, and a missing
        // list adds none.
        if (picking == R.string.tAddParticipants) {
            presenter.addParticipants(message.getStringArrayList("BUDDY_IDS").orEmpty().mapNotNull { BriaGraph.getXmppBuddies().getBuddy(it) })
            return
        }
        // Add to existing: the picked friend's key is sip: and its id.
        if (picking == R.string.tAddToExisting) {
            // Only the first picked id is used, without its sip: prefix.
            message.getStringArrayList("BUDDY_IDS")?.firstOrNull()?.let { presenter.handleAddToExisting(it.removePrefix("sip:")) }
            return
        }
        // An answer with no ids does nothing.
        val key = message.getStringArrayList("BUDDY_IDS")?.firstOrNull() ?: return
        // A Genband friend who is no buddy gets the text as a New message to the friend would reach it: the picker's bundle opens its conversation.
        val buddy = presenter.buddies.getBuddyByNewKey(key)
            ?: return coordinator.flow(message.apply { putString("INPUT_TEXT", dataProvider.getSelectedMessagesAsString().text) }).goTo(EMainScreenList.CONVERSATION)
        val single = dataProvider.selectedUIMessages.singleOrNull()?.id
        // As in the menu, a single selected message is forwarded alone, otherwise the whole
        // selection is.
        if (single != null) presenter.forwardMessageAtPosition(listOf(buddy), single) else presenter.forwardSelectedMessages(listOf(buddy))
    }

    /**
     * Flags not listed give null. rowText drops a null, and bindImage leaves the description
     * empty.
     */
    private fun statusText(item: MessageListItemData): String? =
        when (MessageStatus.fromStatusId(item.status).flag) {
            MessageFlag.OUT_SENDING, MessageFlag.OUT_FT_SENDING -> getString(R.string.tSending)
            MessageFlag.OUT_DELIVERED -> getString(R.string.tDelivered)
            MessageFlag.OUT_FAILED -> getString(R.string.tMessageDeliveryFailed)
            MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT -> getString(R.string.tFileOffered)
            MessageFlag.INCOMING_FT_REJECTED -> getString(R.string.tFileRejected)
            else -> null
        }

    /** A text row: files and invitations have their own items; a room's event lines show through ImHelper, its messages by their senders' names. */
    private fun rowText(item: MessageListItemData): CharSequence = offerAddresses(dataProvider.links((if (dataProvider.isSelected(item.id)) "✓ " else "") +
        listOfNotNull(if (presenter.chatRoom != null) ImHelper.formatLocalMessage(activity, dataProvider.senderNamed(item)) else item.rawText, statusText(item)).joinToString("  ")))

    /** A web link opens the browser; a phone number's or SIP address's link offers a chat, an audio call and a video call with it. */
    private fun offerAddresses(text: CharSequence) = text.also { s ->
        (s as? Spannable)?.getSpans(0, s.length, URLSpan::class.java)?.filterNot { it.url.startsWith("http") }?.forEach { link ->
            val address = link.url.substringAfter(':')
            // The address is the link's URL after its first ':', so tel:1002 gives 1002. Each
            // label is paired with the presenter call it triggers, and the dialog's index picks
            // the pair.
            val actions = listOf(R.string.tChat to presenter::userWantsToChatWith, R.string.tAudioCall to presenter::userWantsToAudioCall,
                R.string.tVideoCall to presenter::userWantsToVideoCall)
            // The new span covers exactly the URL span's range, and the URL span is then removed,
            // so a tap opens only this choice.
            s.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    AlertDialog.Builder(activity).setTitle(address).setItems(actions.map { getString(it.first) }.toTypedArray()) { _, i -> actions[i].second(address) }.show()
                }
            }, s.getSpanStart(link), s.getSpanEnd(link), 0)
            s.removeSpan(link)
        }
    }

    /**
     * View types 1 to 4 differ from 0, the type getItemViewType returns for rows the base adapter
     * draws as text.
     */
    private companion object {
        const val INCOMING_IMAGE = 1
        const val OUTGOING_IMAGE = 2
        const val INCOMING_INVITE = 3
        const val OUTGOING_INVITE = 4
        /**
         * The key under which the camera launcher is registered in the activity's result registry.
         */
        const val TAKE_PHOTO = "conv_take_photo"
    }
}
