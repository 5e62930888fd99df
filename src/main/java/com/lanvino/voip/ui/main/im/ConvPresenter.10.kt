package com.lanvino.voip.ui.main.im

import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.permission.Permission
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.storage.MediaStoreStorage
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

open class ConvPresenter : AbstractPresenter() {
    companion object {
        private const val TAG = "ConvPresenter"
    }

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

    sealed class TypedEvent : IPresenterEventTypeEnum {
        class GoToChatRoom(val chatRoom: ChatRoom) : TypedEvent()
    }

    var chatRoom: ChatRoom? = null
        private set

    private var fileForCameraActivity: File? = null

    var imConversationData: ImConversationData? = null
        private set

    private val disposables = CompositeDisposable()
    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create()
    private val conversationStateFlow = MutableStateFlow<Conversation?>(null)
    private val chatInitializer = ChatInitializer()

    val id: Long
        get() {
            // An id from the one-on-one data wins over the chat room id; -1 means neither is
            // loaded.
            if (imConversationData != null && imConversationData!!.id != null) {
                return imConversationData!!.id
            }
            return if (chatRoom != null) chatRoom!!.id else -1L
        }

    private fun parseFromBundle(bundle: Bundle): Observable<Boolean> {
        // An invalid bundle leaves the current conversation and subscriptions untouched.
        if (!chatInitializer.isValid(bundle)) {
            Log.d(TAG, "Bundle not valid.")
            return Observable.just(true)
        }
        // Clearing first drops the room-update subscription of the previous conversation, so its
        // updates cannot overwrite the newly parsed room.
        clean()
        return chatInitializer.parse(bundle).map { result ->
            Log.d(TAG, "Parsed chat room id ${result.chatRoom?.id}, im id ${result.imConversationData?.id}.")
            imConversationData = result.imConversationData
            chatRoom = result.chatRoom
            // The BehaviorSubject keeps this last conversation, so later subscribers of
            // smsCharacterCounterVisible still get it.
            getConversation()?.let { conversationUpdatedSubject.onNext(it) }
            scope.launch { conversationStateFlow.emit(getConversation()) }
            // Follow later updates of the parsed room
            chatRoom?.let { room ->
                disposables.add(imData.chatRepo.onRoomUpdatedObservable.subscribe({ rooms ->
                    rooms.filter { it.chatKey == room.chatKey }.forEach { updatedRoom ->
                        Log.d(TAG, "updated  $updatedRoom")
                        // Updates are matched on chatKey, and each match replaces the stored room
                        // and is pushed to both streams.
                        chatRoom = updatedRoom
                        getConversation()?.let { conversationUpdatedSubject.onNext(it) }
                        scope.launch { conversationStateFlow.emit(getConversation()) }
                    }
                }, { e -> Log.fail(TAG, e) }))
            }
            result.parsed
        }
    }

    fun clean() {
        chatRoom = null
        imConversationData = null
        // clear() rather than dispose() keeps the CompositeDisposable usable for the next parse.
        disposables.clear()
        // With both fields null this emits null, so flow observers see that no conversation is
        // loaded.
        scope.launch { conversationStateFlow.emit(getConversation()) }
    }

    val conversationId: ConversationId?
        get() = when {
            // One-on-one data takes precedence over a chat room, in the same order as
            // getConversation().
            imConversationData != null -> ConversationId.OneOnOneId(imConversationData!!.id)
            chatRoom != null -> ConversationId.ChatRoomId(chatRoom!!.id)
            else -> null
        }

    fun getConversation(): Conversation? = when {
        imConversationData != null -> Conversation.OneOnOne(imConversationData!!)
        chatRoom != null -> Conversation.ChatRoom(chatRoom!!)
        else -> null
    }

    val smsCharacterCounterVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
            .map {
                when (it) {
                    is Conversation.OneOnOne -> when (it.entity.kind) {
                        ImConversationData.Kind.Xmpp,
                        ImConversationData.Kind.Sip,
                        ImConversationData.Kind.SmsApi -> false
                        ImConversationData.Kind.Sms -> true
                    }
                    is Conversation.ChatRoom -> false
                }
            }
            .distinctUntilChanged()

    fun startADownload(
        conversationId: ConversationId?,
        conversationMessageId: ConversationMessageId,
        uriString: String,
        fileName: String,
    ) {
        if (fileDownloads.needsWriteExternalStoragePermission) {
            // The download starts only through the first callback; the second callback refreshes
            // the data provider and does not download. 1001 is the permission request code.
            mLazy.permissionHelper.executeDependingOnPermission(
                Permission.WriteExternalStorage.code,
                { fileDownloads.start(conversationId, conversationMessageId, uriString, fileName) },
                { dataProvider.triggerRefresh() },
                1001,
                getString(R.string.tPermissionExternalStorageDownload)
            )
        } else {
            fileDownloads.start(conversationId, conversationMessageId, uriString, fileName)
        }
    }

    val snapAndSendVisible: Boolean
        get() {
            // With the feature setting off, no other condition is checked.
            if (!settings.getBool(ESetting.FeatureSnapAndSend)) return false
            val account = account
            return account != null && fileUpload.readyToUpload(account) &&
                canSendMessage &&
                chatRoom?.kind != ChatRoom.Kind.Collab &&
                getConversation()?.let { fileUpload.canSendAFile(it) } ?: false &&
                this.account?.state == ERegistrationState.Registered
        }

    val snapAndSendVisibleSignalStateFlow: Flow<GenericSignal>
        get() = combine(fileUpload.readyToUploadStateFlow, conversationStateFlow, accountsFlowable.stateFlow)
        { _, _, _ -> GenericSignal.SIGNALED }

    val nextUriForCameraActivity: Uri
        get() {
            // Every read creates a new temp file and replaces the remembered one, so only the file
            // behind the latest URI is picked up after the camera returns.
            fileForCameraActivity = File.createTempFile("photo", ".jpg", photosDirectory.directory)
            return FileProvider.getUriForFile(
                context,
                FileInfo.getFileProviderAuthority(context),
                fileForCameraActivity!!
            )
        }

    fun handlePhotoFromCamera() {
        val file = fileForCameraActivity
        // Null when no camera URI was requested in this presenter.
        if (file == null) {
            Log.bug(TAG, "No file for camera activity.")
            return
        }

        val filePath = FileInfo.FilePath(file.absolutePath)
        val filePathList = listOf(filePath)

        // The photo is copied into the media store before the same file is uploaded.
        MediaStoreStorage.copyPhotoToMediaStore(context, contentResolver, filePath)
        uploadFiles(filePathList, true, false)
    }

}
