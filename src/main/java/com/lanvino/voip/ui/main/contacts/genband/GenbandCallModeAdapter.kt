/*
 * Lists the call modes as plain text rows, one for each item, and reports a tap on a row to the
 * caller.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding

/** One row a call mode, in the brand's tint. */
class GenbandCallModeAdapter(
    private val items: List<GenbandCallModePresenter.Item>,
    private val onItemClick: (GenbandCallModePresenter.Item) -> Unit,
    private val branding: Branding,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size

    /**
     * Each row is a bare TextView made in code, with no layout file.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView as TextView
        view.setText(item.callModeType.label)
        view.setTextColor(branding.colorBrandTint)
        // The padding is in pixels, not dp.
        view.setPadding(32, 32, 32, 32)
        // The listener is set on every bind, so a recycled row reports the item it now shows.
        view.onClick { onItemClick(item) }
    }
}
