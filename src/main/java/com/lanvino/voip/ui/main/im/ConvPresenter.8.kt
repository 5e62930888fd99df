package com.lanvino.voip.ui.main.im

import android.Manifest
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject

open class ConvPresenter : AbstractPresenter() {

    private val disposables = CompositeDisposable()
    private var imConversationData: ImConversationData? = null
    private var chatRoom: ChatRoom? = null
    private val dataProvider: InstantMessageDataProvider
    private val conversationUpdatedSubject: Subject<Conversation>

    fun shouldParseHyperlinks(): Boolean = settings.getBool(ESetting.ImHyperlinkPreview)

    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD,
        SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW,
        SHOW_MAX_CALLS_REACHED_TOAST
    }

    /**
     * Upload wins whenever the account is ready for it. File transfer is used only otherwise, and
     * neither being available is logged as a bug.
     */
    fun sendImages(selectedImages: List<FileInfo>) {

        val account = account
        if (account != null && fileUpload.readyToUpload(account)) {
            uploadFiles(selectedImages, true, true)
        } else if (fileTransfer.enabled) {
            sendImagesWithFileTransfer(selectedImages)
        } else {
            Log.bug("ConvPresenter", "Nothing to send with.")
        }
    }

    /**
     * All images go out as one transfer. Requires imConversationData to be set. A false result
     * shows a toast, and success highlights the conversation. The subscription is kept in
     * disposables.
     */
    private fun sendImagesWithFileTransfer(selectedImages: List<FileInfo>) {
        fileTransfer.sendImagesAsSingleTransfer(
            selectedImages,
            imConversationData!!
        ).subscribeOn(Schedulers.io())
            .subscribe({ result ->

                if (result == false) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                } else {
                    highlightConversation()
                }
            }, { throwable -> Log.fail("ConvPresenter", throwable) }
            )
            .addTo(disposables)
    }

    /**
     * All conditions must hold. Collab rooms never get the button, and the account must be
     * registered and allowed to send a file in this conversation.
     */
    val paperClipButtonVisible: Boolean
        get() {
            val canSend = canSendMessage
            val account = account

            return (canSend
                    && conversation != null
                    && chatRoom?.kind != ChatRoom.Kind.Collab
                    && (account != null && chatApi.canSendAFile(account, conversation!!))
                    && account?.state == ERegistrationState.Registered)
        }

    /**
     * The conference link is sent first. If no conference is live one is started, otherwise the
     * existing one is joined.
     */
    fun startHostWithParticipantInvite() {
        val sb = StringBuilder(settings.getStr(ESetting.CollabHostConferenceLink)!!)

        sendMessage(sb.toString())

        if (!collaborationController.isConferenceLive) {
            collaborationController.startCollaboration(null, "im")
        } else {
            collaborationController.tryToJoinCollabConference(null, "im")
        }

    }

    fun inviteParticipantToJoinConf() {

        val sb = StringBuilder(settings.getStr(ESetting.CollabHostConferenceLink)!!)

        sendMessage(sb.toString())
    }

    fun sendFiles(selectedFiles: List<FileInfo>) {
        val account = account
        if (account != null && fileUpload.readyToUpload(account)) {
            uploadFiles(selectedFiles, false, true)
        } else if (fileTransfer.enabled) {
            sendFilesWithFileTransfer(selectedFiles)
        } else {
            Log.bug("ConvPresenter", "Nothing to send with.")
        }
    }

    private fun sendFilesWithFileTransfer(selectedFiles: List<FileInfo>) {
        fileTransfer.sendFiles(
            selectedFiles,
            imConversationData!!
        ).subscribeOn(Schedulers.io())
            .subscribe({ result ->
                if (!result) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                } else {
                    highlightConversation()
                }
            }, { throwable -> Log.fail("ConvPresenter", throwable) }
            ).addTo(disposables)
    }

    /**
     * Uploading is tried before file transfer. With fallbackToFileTransfer set, a ServiceNotReady
     * result or files that are too big go to file transfer, provided it is enabled and can send in
     * this conversation. In every other case the user gets the result's message as a toast.
     * Requires a non-null conversation.
     */
    private fun uploadFiles(
        selectedFiles: List<FileInfo>,
        isImage: Boolean,
        fallbackToFileTransfer: Boolean
    ) {
        val result = fileUpload.uploadFiles(conversation!!, selectedFiles)

        val message: String
        if (result is FileUpload.InitiateUploadResult.OK) {

        } else if (result is FileUpload.InitiateUploadResult.AccountNotReady) {
            message = result.message
            toaster.toastLongWhenInBackgroundOrForeground(message)
        } else if (result is FileUpload.InitiateUploadResult.ServiceNotReady) {
            // When the service is not ready, the whole selection is handed to file transfer rather
            // than being dropped.
            if (fallbackToFileTransfer
                && fileTransfer.enabled
                && fileTransfer.canSendAFile(conversation!!)
            ) {
                uploadFilesFallBackToFileTransfer(isImage, this, selectedFiles)
            } else {
                message = result.message
                toaster.toastLongWhenInBackgroundOrForeground(message)
            }
        } else if (result is FileUpload.InitiateUploadResult.FilesFailed) {

            // Files too big for upload are collected and sent via file transfer instead
            val fallbackFiles = ArrayList<FileInfo>()
            for (fail in result.fails) {
                when (fail.reason) {
                    is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileDoesNotExist, is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig -> {

                        // Only FileTooBig can fall back. A missing file has nothing to resend, so
                        // its reason is always shown as a toast.
                        if (fail.reason is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig
                            && fallbackToFileTransfer
                            && fileTransfer.enabled
                            && fileTransfer.canSendAFile(conversation!!)
                        ) {

                            fallbackFiles.add(fail.filePath)
                        } else {

                            toaster.toastLongWhenInBackgroundOrForeground(fail.reason.message)
                        }
                    }
                }
            }

            // Nothing is sent by file transfer when no file qualified. Upload failures for the
            // remaining files were already reported as toasts above.
            if (fallbackToFileTransfer && fileTransfer.enabled && fallbackFiles.any()) {
                uploadFilesFallBackToFileTransfer(isImage, this, fallbackFiles)
            }
        }
    }

    /**
     * isImage picks the single-transfer path for images and the per-file path for other files.
     */
    private fun uploadFilesFallBackToFileTransfer(
        isImage: Boolean,
        presenter: ConvPresenter,
        files: List<FileInfo>
    ) {
        if (isImage) {
            presenter.sendImagesWithFileTransfer(files)
        } else {
            presenter.sendFilesWithFileTransfer(files)
        }
    }

    /**
     * An empty list deselects a one-on-one conversation, but a chat room stays selected even with
     * no messages.
     */
    internal fun onListLoaded(size: Int) {
        Log.d("ConvPresenter", "onListLoaded size $size")
        if (size == 0) {
            if (!isChatRoom) {
                deselectConversation()
            }
        }
    }

    val privateChatRoomIconIsVisible: Flowable<Boolean>
        get() {
            // LATEST keeps only the newest conversation if the mapper falls behind, which is
            // enough because only the current state matters.
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map { conversation ->
                    when (conversation) {
                        is Conversation.OneOnOne -> false
                        is Conversation.ChatRoom -> {
                            // Only a private room of kind ChatRoom with a positive creation time
                            // shows the icon. One-on-one conversations never do.
                            conversation.entity.creationTime > 0
                                    && conversation.entity.kind == ChatRoom.Kind.ChatRoom
                                    && !conversation.entity.publicRoom
                        }
                    }
                }
        }

    fun prepareSelectedMessagesForCopying() {
        offloadLightWork {
            val textToCopy = dataProvider.getSelectedMessagesAsString()
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, textToCopy)
        }
    }

    /**
     * Granting write permission accepts the incoming file and denying it rejects the file, so the
     * transfer never stays pending on this choice.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        mLazy.permissionHelper.executeDependingOnPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            { acceptFileTransfer(messageListItemData) },
            { rejectFileTransfer(messageListItemData) },
            132, getString(R.string.tFileWritePermissionRequestExplanation)
        )
    }

    /**
     * Accepting runs on imExecutorService instead of the calling thread.
     */
    private fun acceptFileTransfer(messageListItemData: MessageListItemData) {

        imExecutorService.execute { fileTransfer.acceptMessage(messageListItemData.instantMessageData!!) }
    }

    fun retryFileTransfer(messageListItemData: MessageListItemData) {

        fileTransfer.retryTransfer(
            messageListItemData.instantMessageData!!
        )
    }

    fun rejectFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute { fileTransfer.rejectMessage(messageListItemData.instantMessageData!!) }
    }

    internal fun retryFileUploadAndToastForError(messageListItemData: MessageListItemData) {

        val errorMessage =
            fileUpload.retryUpload(conversation!!, messageListItemData.conversationMessage!!)
        // A null or empty result means the retry started without error.
        if (!errorMessage.isNullOrEmpty()) {
            toaster.toastLongWhenInForeground(errorMessage)
        }
    }

    fun cancelFileUpload(upload: FileUpload.Upload) {
        fileUpload.cancelUpload(upload.fileTransfer.handle())
    }

    fun cancelDownload(download: FileDownloads.Info) {
        fileDownloads.cancelDownload(download)
    }

    /**
     * With Wi-Fi-only registration and no Wi-Fi, the more specific not-connected message is chosen
     * over the generic disabled one.
     */
    private val sMSIMPresenceErrorMsg: Int
        get() = if (isWifiOnlyRegistration() && noWiFiConnectivity()) R.string.tNotConnectedToWiFi else R.string.tSMSandIMDisabled

    /**
     * False when there is no chat room.
     */
    val isActiveRoom: Boolean
        get() = chatRoom?.run { chatApi.getChatRoomApi().isChatRoomActive(chatKey) } == true


    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return xmppBuddies.getXmppBuddyByDisplayName(displayName)
    }
}
