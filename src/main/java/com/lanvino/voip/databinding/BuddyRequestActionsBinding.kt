/*
 * Gives typed references to the views of the buddy_request_actions layout; the views are looked up
 * once when inflate creates the binding.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the buddy_request_actions layout. */
class BuddyRequestActionsBinding private constructor(private val rootView: View) : ViewBinding {
    val buddyRequestUri: TextView = rootView.findViewById(R.id.buddy_request_uri)
    val buddyRequestAccept: Button = rootView.findViewById(R.id.buddy_request_accept)
    val buddyRequestDecline: Button = rootView.findViewById(R.id.buddy_request_decline)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = BuddyRequestActionsBinding(inflater.inflate(R.layout.buddy_request_actions, null, false))
    }
}
