package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

object Coloring {
    private const val DARKEN_FACTOR = 0.8f

    /** The same hue, with its brightness lowered by a fifth. */
    @JvmStatic
    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= DARKEN_FACTOR
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** The same hue, with its brightness raised by a fifth of what is left to white. */
    @JvmStatic
    fun lightenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] += (1 - hsv[2]) * (1 - DARKEN_FACTOR)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** A background of [color] that shows [pressedColor] while it is pressed. */
    @JvmStatic
    fun createBackgroundDrawable(color: Int, pressedColor: Int): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
        addState(intArrayOf(), ColorDrawable(color))
    }

    /** A colour given as text, such as "#1565C0". */
    @JvmStatic
    fun decodeColor(color: String): Int = Color.parseColor(color)

    /** Black on light colours, white on dark ones. */
    @JvmStatic
    fun getContrastColor(color: Int): Int {
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }
}
