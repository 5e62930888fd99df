package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.appcompat.graphics.drawable.DrawableWrapper
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanvino.common.util.Log

object Coloring {
    private const val TAG = "Coloring"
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
    fun decodeColor(color: String?): Int = Color.parseColor(color)

    /** Black on light colours, white on dark ones. */
    @JvmStatic
    fun getContrastColor(color: Int): Int {
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }

    @JvmStatic
    fun colorUnknownDrawable(drawable: Drawable?, color: Int): Drawable? {
        var result = drawable
        // Wrappers are tinted through DrawableCompat with the same SRC_ATOP mode, and the
        // unwrapped drawable is returned.
        if (result is DrawableWrapper) {
            val wrapper = DrawableCompat.wrap(result)
            DrawableCompat.setTint(wrapper, color)
            DrawableCompat.setTintMode(wrapper, PorterDuff.Mode.SRC_ATOP)
            result = DrawableCompat.unwrap(wrapper)
        } else {
            try {
                val drawableState = result!!.constantState
                // A new drawable is made from the constant state and mutated, so the filter does
                // not reach other drawables that share that state.
                val filteredDrawable = drawableState!!.newDrawable()
                filteredDrawable.mutate()
                filteredDrawable.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP)
                result = filteredDrawable
            } catch (e: Exception) {
                if (result != null) {
                    Log.d(TAG, "Failed to color unknown drawable: " + result.javaClass.simpleName)
                }
            }
        }
        return result
    }
}
