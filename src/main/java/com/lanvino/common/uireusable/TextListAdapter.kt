package com.lanvino.common.uireusable

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of one text row per item; a tap calls [onClick], a long press makes the item the active
 * one of [adapterState] and calls [onLongClick].
 */
open class TextListAdapter<T>(
    items: List<T>,
    private val text: (T) -> CharSequence,
    private val onClick: (T) -> Unit,
    private val onLongClick: ((View, T) -> Unit)? = null,
    private val adapterState: AdapterState<T> = AdapterState(),
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /** The item that the options of a long press act on. */
    class AdapterState<T> {
        var activeItem: T? = null
    }

    private var rows: List<T> = items
    val items: List<T>
        get() = rows

    fun setItems(items: List<T>) {
        rows = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView as TextView
        view.text = text(item)
        view.setPadding(32, 32, 32, 32)
        view.setOnClickListener { onClick(item) }
        view.setOnLongClickListener {
            adapterState.activeItem = item
            onLongClick?.invoke(it, item)
            onLongClick != null
        }
    }
}
