/*
 * Wraps the root of the friend picker layout and looks up its recycler, spinner, search field and
 * no-data text once, while the binding is being built.
 */
package com.lanvino.common.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.R
import com.lanvino.common.customelements.internal.views.indexer.FastScrollRecyclerView

/** Typed references to the views of the friend_picker_screen layout. */
class FriendPickerScreenBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * These lookups run in declaration order during construction, against the root that inflate
     * produced.
     */
    val friendPickerScreenRecycler: FastScrollRecyclerView = rootView.findViewById(R.id.friend_picker_screen_recycler)
    val friendPickerScreenSpinner: Spinner = rootView.findViewById(R.id.friend_picker_screen_spinner)
    val friendPickerScreenSearchText: EditText = rootView.findViewById(R.id.friend_picker_screen_search_text)
    val friendPickerScreenNoData: TextView = rootView.findViewById(R.id.friend_picker_screen_no_data)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflates with no parent and without attaching, so the caller must place getRoot() in its
         * own view hierarchy.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FriendPickerScreenBinding(inflater.inflate(R.layout.friend_picker_screen, null, false))
    }
}
