/*
 * Handles the cancel action of file transfer notifications. Each process reads the transfer handle
 * from the intent, using -1 when it is absent, and asks the upload or download side to cancel that
 * transfer.
 */
package com.lanvino.common.fileupload

import android.content.Intent
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileUpload

/** The transfer that a transfer notification's cancel action names. */
const val EXTRA_TRANSFER_HANDLE = "TRANSFER_HANDLE"

class UseCaseFileUploadCanceled(private val fileUpload: FileUpload) {
    fun process(intent: Intent) = fileUpload.cancelUpload(intent.getLongExtra(EXTRA_TRANSFER_HANDLE, -1))
}

class UseCaseFileDownloadCanceled(private val fileDownloads: FileDownloads) {
    fun process(intent: Intent) = fileDownloads.cancelDownload(intent.getLongExtra(EXTRA_TRANSFER_HANDLE, -1))
}
