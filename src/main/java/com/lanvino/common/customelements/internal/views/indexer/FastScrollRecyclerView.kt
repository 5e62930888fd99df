/*
 * Draws the section labels of a SectionIndexer adapter in a column along the right edge and
 * scrolls to a section when that column is touched. The column is twice the label text size wide.
 * While the indexer is visible and has sections, touches inside the column are taken from the
 * list.
 */
package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.recyclerview.widget.RecyclerView

/** A list with an alphabet indexer on its right edge: the sections of its adapter (a SectionIndexer); a touch there scrolls to one. */
class FastScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // 12 dp in pixels: at density 2 this is 24 px, which makes the indexer 48 px wide.
        textSize = 12 * resources.displayMetrics.density
        textAlign = Paint.Align.CENTER
    }
    var indexerVisible = false
        private set

    var indexerColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidate()
        }

    private val sections: Array<out Any>
        get() = (adapter as? SectionIndexer)?.sections ?: emptyArray()

    private val indexerWidth: Float
        get() = paint.textSize * 2

    fun setAlphabetIndexerVisibility(visible: Boolean) {
        indexerVisible = visible
        invalidate()
    }

    /**
     * Only touches in the rightmost indexerWidth pixels count; with width 1080 and indexerWidth
     * 48, that means x ≥ 1032.
     */
    private fun onIndexer(e: MotionEvent) = indexerVisible && sections.isNotEmpty() && e.x >= width - indexerWidth

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (!indexerVisible) return
        val all = sections
        // Label i's baseline sits at (i+1)/n of the height, so the labels are spread evenly and
        // the last one rests on the bottom edge.
        all.forEachIndexed { i, section ->
            canvas.drawText(section.toString(), width - indexerWidth / 2, (i + 1) * height.toFloat() / all.size, paint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent) = onIndexer(e) || super.onInterceptTouchEvent(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!onIndexer(e)) return super.onTouchEvent(e)
        val all = sections
        // Maps y to a section by proportion and clamps it: with 26 sections and height 1300, y 130
        // gives 2.6, which is section 2.
        val section = (e.y * all.size / height).toInt().coerceIn(0, all.size - 1)
        // The cast holds because sections is non-empty only when the adapter is a SectionIndexer.
        scrollToPosition((adapter as SectionIndexer).getPositionForSection(section))
        return true
    }
}
