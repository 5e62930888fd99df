package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import io.reactivex.Single
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

/*
 * Files and images in conversations come with the second part of messaging. Until then these
 * classes keep the form their callers use: transfers are off and no upload service is ready.
 */

/** A file to send: a path on this device. */
open class FileInfo(val pathOrUriAsString: String) {
    class FilePath(path: String) : FileInfo(path)

    companion object {
        fun from(pathOrUri: String): FileInfo? = pathOrUri.takeIf { File(it).exists() }?.let { FilePath(it) }

        fun getFileProviderAuthority(context: Context): String = context.packageName + ".fileprovider"
    }
}

class FileTransfer {
    val enabled: Boolean = false

    fun rejectMessage(message: InstantMessageData) {}
    fun acceptMessage(message: InstantMessageData) {}
    fun retryTransfer(message: InstantMessageData) {}
    fun sendImagesAsSingleTransfer(files: List<FileInfo>, conversation: ImConversationData): Single<Boolean> = Single.just(false)
    fun sendFiles(files: List<FileInfo>, conversation: ImConversationData): Single<Boolean> = Single.just(false)
    fun canSendAFile(conversation: Conversation): Boolean = false
}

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

    class Upload(val fileTransfer: Handle)

    fun interface Handle {
        fun handle(): Long
    }

    val readyToUploadStateFlow = MutableStateFlow(false)

    fun readyToUpload(account: Account): Boolean = false
    fun uploadFiles(conversation: Conversation, files: List<FileInfo>): InitiateUploadResult = InitiateUploadResult.ServiceNotReady("")
    fun retryUpload(conversation: Conversation, message: MessageListItemData.ConversationMessage): String? = null
    fun cancelUpload(handle: Long) {}
    fun canSendAFile(conversation: Conversation): Boolean = false
}

class FileDownloads {
    class Info

    val needsWriteExternalStoragePermission: Boolean = false

    fun start(conversationId: ConversationId?, messageId: ConversationMessageId, uri: String, fileName: String) {}
    fun cancelDownload(download: Info) {}
    fun cancelDownload(handle: Long) {}
}
