package com.lanvino.common.ui

/** A contact's picture: none, one in memory or one to load. */
sealed class Avatar {
    object None : Avatar()
    class Bitmap(val bitmap: android.graphics.Bitmap) : Avatar()
    class Uri(val uri: android.net.Uri) : Avatar()
}
