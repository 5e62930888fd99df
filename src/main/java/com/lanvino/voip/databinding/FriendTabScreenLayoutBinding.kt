/*
 * Binds the friend tab. From the tree that inflate builds, the constructor looks up the
 * fast-scroll friend list and a second list for friend requests with its container. It also finds
 * the accept-all and decline-all buttons with their container, an add button and an empty-data
 * label. The lookups run once, in declaration order, when the binding is constructed.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.customelements.internal.views.indexer.FastScrollRecyclerView
import com.lanvino.voip.R

/** Typed references to the views of the friend_tab_screen_layout layout. */
class FriendTabScreenLayoutBinding private constructor(private val rootView: View) : ViewBinding {
    val friendTabScreenLayoutRecycler: FastScrollRecyclerView = rootView.findViewById(R.id.friend_tab_screen_layout_recycler)
    val friendRequestRecycler: RecyclerView = rootView.findViewById(R.id.friend_request_recycler)
    /**
     * The two container properties are typed as plain View, so only View members are reachable on
     * them without a cast.
     */
    val friendRequestRootContainer: View = rootView.findViewById(R.id.friend_request_root_container)
    val friendRequestsButtonAcceptAll: Button = rootView.findViewById(R.id.friend_requests_button_accept_all)
    val friendRequestsButtonDeclineAll: Button = rootView.findViewById(R.id.friend_requests_button_decline_all)
    val friendRequestsButtonContainer: View = rootView.findViewById(R.id.friend_requests_button_container)
    val friendListAddButton: ImageButton = rootView.findViewById(R.id.friend_list_add_button)
    val friendListScreenNoData: TextView = rootView.findViewById(R.id.friend_list_screen_no_data)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            FriendTabScreenLayoutBinding(inflater.inflate(R.layout.friend_tab_screen_layout, null, false))
    }
}
