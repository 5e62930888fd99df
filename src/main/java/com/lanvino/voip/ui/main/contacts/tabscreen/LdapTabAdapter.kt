package com.lanvino.voip.ui.main.contacts.tabscreen

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryItem
import com.lanvino.common.uireusable.TextListAdapter
import com.lanvino.common.uireusable.dataprovider.QueryFilter

/** The LDAP directory entries, named and sorted by [formatter]; in a filtered list the search's matches show in colour. */
class LdapTabAdapter(private val formatter: LdapContactNameFormatter) :
    TextListAdapter<LdapDirectoryItem>(emptyList(), formatter::formatNameForDisplayAndSignifySortOrder, {}) {
    /** The entry that the options of a long press act on. */
    class AdapterState(var activeItem: LdapDirectoryItem?)

    sealed class ListData(val items: List<LdapDirectoryItem>) {
        class Unfiltered(items: List<LdapDirectoryItem>) : ListData(items)
        class Filtered(items: List<LdapDirectoryItem>, val filter: QueryFilter, val tokens: List<String>) : ListData(items)
    }

    private var data: ListData = ListData.Unfiltered(emptyList())

    fun setData(data: ListData) {
        this.data = data
        setItems(data.items.sortedBy(formatter::formatNameForSorting))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val filtered = data as? ListData.Filtered ?: return
        val view = holder.itemView as TextView
        view.text = filtered.filter.colorizeMatchesPossiblyModifyingCharSequence(view.text, filtered.tokens)
    }
}
