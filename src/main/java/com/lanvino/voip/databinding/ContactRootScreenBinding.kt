/*
 * Binds the contact root screen. inflate builds the view tree from contact_root_screen, and the
 * constructor then looks up the search field, the online-only check box, the four tab buttons, the
 * new-message button and the tab container under it. Callers read the properties and add getRoot()
 * to their own hierarchy.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the contact_root_screen layout. */
class ContactRootScreenBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each lookup runs once, in this order, while the binding is constructed, and the properties
     * keep those view objects for the binding's whole life.
     */
    val contactRootSearch: EditText = rootView.findViewById(R.id.contact_root_search)
    val contactRootOnlineOnly: CheckBox = rootView.findViewById(R.id.contact_root_online_only)
    val contactRootFriendsTab: Button = rootView.findViewById(R.id.contact_root_friends_tab)
    val contactRootDirectoryTab: Button = rootView.findViewById(R.id.contact_root_directory_tab)
    val contactRootNewMessage: Button = rootView.findViewById(R.id.contact_root_new_message)
    val contactRootLdapTab: Button = rootView.findViewById(R.id.contact_root_ldap_tab)
    val contactRootFavoritesTab: Button = rootView.findViewById(R.id.contact_root_favorites_tab)
    val contactRootTabs: FrameLayout = rootView.findViewById(R.id.contact_root_tabs)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ContactRootScreenBinding(inflater.inflate(R.layout.contact_root_screen, null, false))
    }
}
