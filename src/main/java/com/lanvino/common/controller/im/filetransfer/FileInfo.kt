package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import android.os.Build
import android.os.Environment
import com.lanvino.common.util.Log
import com.counterpath.sdk.SipMessageSwitch
import com.counterpath.sdk.SipPhone
import com.lanvino.common.R
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessagePrefix
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

/*
 * Files and images in conversations: transfers over the SDK, uploads to the file share server and
 * downloads from it.
 */

/** A file to send: a path on this device. */
open class FileInfo(val pathOrUriAsString: String) {
    class FilePath(path: String) : FileInfo(path)

    companion object {
        fun from(pathOrUri: String): FileInfo? = pathOrUri.takeIf { File(it).exists() }?.let { FilePath(it) }

        fun getFileProviderAuthority(context: Context): String = context.packageName + ".fileprovider"
    }
}

/**
 * Files sent and received over the SDK's messaging: an offered file waits in the conversation for the
 * user to accept it (into the download folder) or reject it; a sent file waits for the far end.
 */
class FileTransfer {
    val enabled: Boolean = true

    /** The SDK's transfers by the external id of their message. */
    private val transfers = ConcurrentHashMap<String, SipMessageSwitch.Transfer>()

    private val sipPhone get() = BriaGraph.sipPhone
    private val imData get() = BriaGraph.imData

    /** Listens to the SDK for offered files and the state of transfers. */
    fun attach(sipPhone: SipPhone) = sipPhone.addHandler(object : SipPhone.Handler {
        override fun onFileOffered(transfer: SipMessageSwitch.Transfer) {
            val conversation = BriaGraph.chatApi.conversationFor(transfer.account, transfer.peer, false) ?: return
            val externalId = UUID.randomUUID().toString()
            transfers[externalId] = transfer
            val status = MessageStatus(MessagePrefix.INCOMING_FILE_TRANSFER, MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT, false)
            val id = imData.addMessage(conversation.id, externalId, transfer.fileName, System.currentTimeMillis(), status.intValue)
            if (conversation.id != BriaGraph.chatApi.openConversationId)
                Schedulers.io().scheduleDirect { BriaGraph.notificationMessages.post(conversation, transfer.fileName, id) }
        }

        override fun onTransferStatus(transfer: SipMessageSwitch.Transfer) {
            val externalId = transfers.entries.firstOrNull { it.value == transfer }?.key ?: return
            val prefix = if (transfer.outgoing) MessagePrefix.OUTGOING_FILE_TRANSFER else MessagePrefix.INCOMING_FILE_TRANSFER
            val flag = when {
                transfer.state == SipMessageSwitch.TransferState.Rejected -> if (transfer.outgoing) MessageFlag.OUT_FAILED else MessageFlag.INCOMING_FT_REJECTED
                transfer.outgoing -> MessageFlag.OUT_DELIVERED
                else -> MessageFlag.INCOMING
            }
            if (transfer.state == SipMessageSwitch.TransferState.Accepted && !transfer.outgoing)
                BriaGraph.fileDownloads.fileFor(transfer.fileName).writeBytes(transfer.data)
            imData.setStatus(externalId, MessageStatus(prefix, flag).intValue)
        }
    })

    fun rejectMessage(message: InstantMessageData) {
        transfers[message.externalId]?.takeIf { !it.outgoing && it.state == SipMessageSwitch.TransferState.Offered }?.let { sipPhone.messages.reject(it) }
    }

    fun acceptMessage(message: InstantMessageData) {
        transfers[message.externalId]?.takeIf { !it.outgoing }?.let { sipPhone.messages.accept(it) }
    }

    /** Sends a failed file again under the same message. */
    fun retryTransfer(message: InstantMessageData) {
        val old = transfers[message.externalId] ?: return
        imData.setStatus(message.externalId, MessageStatus(MessagePrefix.OUTGOING_FILE_TRANSFER, MessageFlag.OUT_FT_SENDING).intValue)
        transfers[message.externalId] = sipPhone.messages.sendFile(old.account, old.peer, old.fileName, old.data)
    }

    fun sendImagesAsSingleTransfer(files: List<FileInfo>, conversation: ImConversationData): Single<Boolean> = sendFiles(files, conversation)

    fun sendFiles(files: List<FileInfo>, conversation: ImConversationData): Single<Boolean> = Single.fromCallable {
        val sipAccount = BriaGraph.chatApi.accountOf(conversation)?.let { BriaGraph.accounts.getSipAccount(it) } ?: return@fromCallable false
        val to = (conversation.participants ?: "").split(",").filter { it.isNotBlank() }.map { BuddyKeyUtils.getImAdressFromNewBuddyKey(it) ?: it }
        files.map { File(it.pathOrUriAsString) }.forEach { file ->
            val data = file.readBytes()
            to.forEach { address ->
                val externalId = UUID.randomUUID().toString()
                imData.addMessage(conversation.id, externalId, file.name, System.currentTimeMillis(),
                    MessageStatus(MessagePrefix.OUTGOING_FILE_TRANSFER, MessageFlag.OUT_FT_SENDING).intValue)
                transfers[externalId] = sipPhone.messages.sendFile(sipAccount, address, file.name, data)
            }
        }
        true
    }

    fun canSendAFile(conversation: Conversation): Boolean = conversation is Conversation.OneOnOne
}

/**
 * Sends files through the file share server that the FileShareServerUrl setting names: each file is
 * posted there and the address that serves it back goes to the conversation as a message.
 */
class FileUpload {
    sealed class InitiateUploadResult {
        object OK : InitiateUploadResult()
        class AccountNotReady(val message: String) : InitiateUploadResult()
        class ServiceNotReady(val message: String) : InitiateUploadResult()
        class FilesFailed(val fails: List<Fail>) : InitiateUploadResult() {
            class Fail(val reason: Reason, val filePath: FileInfo) {
                sealed class Reason(val message: String) {
                    class FileDoesNotExist(message: String) : Reason(message)
                    class FileTooBig(message: String) : Reason(message)
                }
            }
        }
    }

    /** A file on its way to the server, shown in the conversation under its message until the address replaces it. */
    class Upload(val fileTransfer: Handle, val file: File, val conversation: ImConversationData, val externalId: String) {
        @Volatile var cancelled = false
        @Volatile var connection: HttpURLConnection? = null
    }

    /** Its message's id, which the upload's notification and cancel button carry. */
    fun interface Handle {
        fun handle(): Long
    }

    /** The uploads that are under way or failed, by the external id of their message. */
    val uploads = ConcurrentHashMap<String, Upload>()

    private val serverUrl: String
        get() = BriaGraph.getSettings().getStr(ESetting.FileShareServerUrl).orEmpty()

    val readyToUploadStateFlow = MutableStateFlow(false)

    fun readyToUpload(account: Account): Boolean = serverUrl.isNotEmpty().also { readyToUploadStateFlow.value = it }

    /** Whether [text] is the address of a file on the file share server. */
    fun isFileShareUrl(text: String): Boolean = serverUrl.isNotEmpty() && text.startsWith("$serverUrl/files/")

    fun uploadFiles(conversation: Conversation, files: List<FileInfo>): InitiateUploadResult {
        val entity = (conversation as? Conversation.OneOnOne)?.entity
        if (serverUrl.isEmpty() || entity == null) return InitiateUploadResult.ServiceNotReady(BriaGraph.application.getString(R.string.tSendFileUnable))
        val missing = files.filter { !File(it.pathOrUriAsString).exists() }
        if (missing.isNotEmpty()) return InitiateUploadResult.FilesFailed(missing.map {
            InitiateUploadResult.FilesFailed.Fail(InitiateUploadResult.FilesFailed.Fail.Reason.FileDoesNotExist(it.pathOrUriAsString), it)
        })
        files.forEach { file ->
            val externalId = UUID.randomUUID().toString()
            val id = BriaGraph.imData.addMessage(entity.id, externalId, file.pathOrUriAsString, System.currentTimeMillis(), SENDING)
            start(Upload({ id }, File(file.pathOrUriAsString), entity, externalId))
        }
        return InitiateUploadResult.OK
    }

    /** Uploads run beside the conversation's own work, which shows their state meanwhile. */
    private val executor = Executors.newSingleThreadExecutor()

    private fun start(upload: Upload) {
        uploads[upload.externalId] = upload
        executor.execute { upload(upload) }
    }

    private fun upload(upload: Upload) {
        val file = upload.file
        val url = if (upload.cancelled) null else try {
            val connection = URL("$serverUrl/upload?name=" + URLEncoder.encode(file.name, "UTF-8")).openConnection() as HttpURLConnection
            upload.connection = connection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            connection.inputStream.use { String(it.readBytes()) }
        } catch (e: IOException) {
            Log.e("FileUpload", "Upload of ${file.name} failed", e)
            null
        }
        if (url != null && !upload.cancelled) {
            uploads.remove(upload.externalId)
            BriaGraph.imData.getMessageByExternalId(upload.externalId)?.let { BriaGraph.imData.deleteMessage(it) }
            BriaGraph.chatApi.sendMessage(upload.conversation, url)
        } else BriaGraph.imData.setStatus(upload.externalId, FAILED)
    }

    /** Sends the failed upload of the file that [message] names again; the error to show, or null. */
    fun retryUpload(conversation: Conversation, message: MessageListItemData.ConversationMessage): String? {
        val upload = uploads.values.firstOrNull { it.file.path == message.text && it.conversation.id == conversation.imDataId } ?: return null
        if (serverUrl.isEmpty()) return BriaGraph.application.getString(R.string.tSendFileUnable)
        if (!upload.file.exists()) return BriaGraph.application.getString(R.string.tFileDoesNotExist)
        BriaGraph.imData.setStatus(upload.externalId, SENDING)
        start(Upload(upload.fileTransfer, upload.file, upload.conversation, upload.externalId))
        return null
    }

    /** Stops the upload of the message with [handle]; it stays in the conversation as failed, to be sent again. */
    fun cancelUpload(handle: Long) {
        val upload = uploads.values.firstOrNull { it.fileTransfer.handle() == handle } ?: return
        upload.cancelled = true
        upload.connection?.disconnect()
        BriaGraph.imData.setStatus(upload.externalId, FAILED)
    }

    fun canSendAFile(conversation: Conversation): Boolean = conversation is Conversation.OneOnOne

    private companion object {
        val SENDING = MessageStatus(MessagePrefix.OUTGOING_FILE_TRANSFER, MessageFlag.OUT_FT_SENDING).intValue
        val FAILED = MessageStatus(MessagePrefix.OUTGOING_FILE_TRANSFER, MessageFlag.OUT_FAILED).intValue
    }
}

/** Downloads of shared files into the app's download folder. */
class FileDownloads {
    class Info(val messageId: ConversationMessageId, val file: File) {
        @Volatile var cancelled = false
        @Volatile var done = false
    }

    /** The downloads under way or done, by message. */
    val downloads = ConcurrentHashMap<ConversationMessageId, Info>()

    /** Before Android 10 a download into shared storage needs the permission. */
    val needsWriteExternalStoragePermission: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** Where a received or downloaded file named [name] is kept. */
    fun fileFor(name: String) = File(BriaGraph.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)

    /** Downloads run beside the conversation's own work, which shows their state meanwhile. */
    private val executor = Executors.newSingleThreadExecutor()

    fun start(conversationId: ConversationId?, messageId: ConversationMessageId, uri: String, fileName: String) {
        val info = Info(messageId, fileFor(fileName))
        downloads[messageId] = info
        changed(messageId)
        executor.execute {
            try {
                if (!info.cancelled) URL(uri).openStream().use { input -> info.file.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                Log.e("FileDownloads", "Download of $uri failed", e)
                downloads.remove(messageId)
            }
            if (info.cancelled) info.file.delete()
            info.done = true
            changed(messageId)
        }
    }

    private fun changed(messageId: ConversationMessageId) = BriaGraph.imData.messagesChanged.onNext(
        when (val id = messageId.conversationId) {
            is ConversationId.OneOnOneId -> id.id
            is ConversationId.ChatRoomId -> id.id
        })

    fun cancelDownload(download: Info) {
        download.cancelled = true
        downloads.remove(download.messageId)
    }

    /** Cancels the download of the message with [handle], the id that its notification carries. */
    fun cancelDownload(handle: Long) {
        downloads.values.filter { it.messageId.messageId == handle }.forEach { cancelDownload(it) }
    }
}
