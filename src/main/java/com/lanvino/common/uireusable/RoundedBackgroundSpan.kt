/*
 * A text span that takes the width of its text and draws that text in one colour over a rounded
 * rectangle of another.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat

/** Draws its text on a rounded background, as a chip. */
class RoundedBackgroundSpan(context: Context, backgroundColorRes: Int, textColorRes: Int) : ReplacementSpan() {
    private val background = ContextCompat.getColor(context, backgroundColorRes)
    private val textColor = ContextCompat.getColor(context, textColorRes)

    /**
     * The width is the measured text width cut to whole pixels, and font metrics stay as they are.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        paint.measureText(text, start, end).toInt()

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = background
        // The rectangle runs from top to bottom of the line, starting at x, with an 8 px corner
        // radius.
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat()), 8f, 8f, paint)
        // The colour is switched only after the fill, so the text is not drawn in the background
        // colour.
        paint.color = textColor
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }
}
