/*
 * Binds the favorites tab. From the tree that inflate builds, the constructor looks up the
 * fast-scroll list, an empty-data label, a missing-permission panel with its allow-access button,
 * a clear-all button, and an undo bar with its undo button.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.customelements.internal.views.indexer.FastScrollRecyclerView
import com.lanvino.voip.R

/** Typed references to the views of the favorite_tab_screen layout. */
class FavoriteTabScreenBinding private constructor(private val rootView: View) : ViewBinding {
    val favoriteTabRecycler: FastScrollRecyclerView = rootView.findViewById(R.id.favorite_tab_recycler)
    val favoriteTabNoData: TextView = rootView.findViewById(R.id.favorite_tab_no_data)
    /**
     * Typed as plain View, so only View members such as visibility are available without a cast.
     */
    val favoriteTabMissingPermission: View = rootView.findViewById(R.id.favorite_tab_missing_permission)
    val favoriteTabAllowAccess: Button = rootView.findViewById(R.id.favorite_tab_allow_access)
    val favoriteTabClearAll: Button = rootView.findViewById(R.id.favorite_tab_clear_all)
    val favoriteTabUndoBar: View = rootView.findViewById(R.id.favorite_tab_undo_bar)
    val favoriteTabUndo: Button = rootView.findViewById(R.id.favorite_tab_undo)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflated without a parent; the caller attaches getRoot() itself.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FavoriteTabScreenBinding(inflater.inflate(R.layout.favorite_tab_screen, null, false))
    }
}
