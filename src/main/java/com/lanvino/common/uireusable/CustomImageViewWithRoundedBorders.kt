/*
 * Clips the image to a rounded rectangle the size of the view, through its outline.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/** An image clipped to rounded corners, as a message bubble shows a picture. */
class CustomImageViewWithRoundedBorders(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            // The corner radius is 16 dp in pixels, e.g. 32 px at density 2.
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, 16 * resources.displayMetrics.density)
        }
        // Without this the outline would not clip the drawing.
        clipToOutline = true
    }
}
