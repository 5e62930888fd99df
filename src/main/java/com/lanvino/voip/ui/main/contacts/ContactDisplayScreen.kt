/*
 * The companion builds bundles under private keys, and onCreate reads the same keys back. A friend
 * found by its friend id takes precedence over any stored name and numbers. The result is one text
 * block, and the favorites long press is attached only when the stored contact id resolves to a
 * contact.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PlainPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.voip.R
import com.lanvino.voip.databinding.TextScreenBinding

/**
 * Shows a contact's name and numbers: a Genband friend or directory entry by its id, or a local
 * contact; a long press on one of Android's contacts offers to add it to the favorites.
 */
class ContactDisplayScreen : AbstractScreen<PlainPresenter, TextScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = TextScreenBinding.inflate(inflater)

    override fun getPresenterClass() = PlainPresenter::class.java

    override fun getTitle(): String = getString(R.string.tContact)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Up

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state an empty bundle is used, so each lookup below yields nothing and the
        // text is empty.
        val bundle = savedInstanceState ?: Bundle()
        // Null when no friend id is stored, no friend module exists or the lookup yields nothing.
        val friend = bundle.getString(GENBAND_CONTACT_ID)?.let { BriaGraph.getGenbandContactModule()?.getContact(it) }
        val name = friend?.let { BriaGraph.getGenbandNameFormatterHolder().current.formatNameForDisplay(it) } ?: bundle.getString(NAME)
        val numbers = friend?.phones?.mapNotNull { it.number } ?: bundle.getStringArrayList(NUMBERS).orEmpty()
        // Name first, then one line per number: Ann with 100 and 200 gives three lines, and a null
        // name leaves the first line empty.
        binding.textScreenText.text = (listOf(name ?: "") + numbers).joinToString("\n")
        bundle.getString(CONTACT_ID)?.let { BriaGraph.getContactById(it) }?.let { contact ->
            binding.textScreenText.setOnLongClickListener { view ->
                val menu = PopupMenu(activity, view)
                menu.inflate(R.menu.contact_display_operations)
                // The handler shown ignores which item was clicked and adds the favorite.
                menu.onMenuItemClickWithCatch {
                    BriaGraph.getFavoritesApi().addFavorite(FavoriteDataItem(contact.id, contact.displayName))
                }
                showPopupMenu(menu)
                // True consumes the long press.
                true
            }
        }
    }

    companion object {
        private const val GENBAND_CONTACT_ID = "ContactDisplayScreen.GENBAND_CONTACT_ID"
        private const val NAME = "ContactDisplayScreen.NAME"
        private const val NUMBERS = "ContactDisplayScreen.NUMBERS"
        private const val CONTACT_ID = "ContactDisplayScreen.CONTACT_ID"

        fun bundleForGenbandContact(id: String): Bundle = bundleOf(GENBAND_CONTACT_ID to id)

        /**
         * Null phone entries and entries without a number are dropped before the list is copied
         * into an ArrayList.
         */
        fun bundleForAndroidContact(contact: Contact): Bundle =
            bundleOf(CONTACT_ID to contact.id, NAME to contact.displayName, NUMBERS to ArrayList(contact.phones.mapNotNull { it?.number }))

        /**
         * With only a name stored, the screen shows no numbers and gets no long-press menu.
         */
        fun bundleForAndroidContact(name: String): Bundle = bundleOf(NAME to name)

        fun bundleForLdapContact(contact: Contact): Bundle = bundleForAndroidContact(contact)
    }
}
