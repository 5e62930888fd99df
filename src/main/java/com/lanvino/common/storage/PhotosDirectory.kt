package com.lanvino.common.storage

import java.io.File

/** Where photos taken for a conversation are written. */
class PhotosDirectory(val directory: File)
