/*
 * Binds the LDAP directory screen. From the ldap_directory_layout tree that inflate builds, the
 * constructor looks up a result list, a progress bar and a description label, once each and in
 * that order.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the ldap_directory_layout layout. */
class LdapDirectoryLayoutBinding private constructor(private val rootView: View) : ViewBinding {
    val ldapDirectoryLayoutRecycler: RecyclerView = rootView.findViewById(R.id.ldap_directory_layout_recycler)
    val ldapDirectoryScreenProgress: ProgressBar = rootView.findViewById(R.id.ldap_directory_screen_progress)
    val ldapDirectoryScreenDesc: TextView = rootView.findViewById(R.id.ldap_directory_screen_desc)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The parent is null, so the root is returned detached for the caller to attach.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = LdapDirectoryLayoutBinding(inflater.inflate(R.layout.ldap_directory_layout, null, false))
    }
}
