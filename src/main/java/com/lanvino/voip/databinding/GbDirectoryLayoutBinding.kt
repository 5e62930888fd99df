/*
 * Binds a directory list screen from the gb_directory_layout tree that inflate builds: a result
 * list, a progress bar and a description label, each looked up once at construction.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the gb_directory_layout layout. */
class GbDirectoryLayoutBinding private constructor(private val rootView: View) : ViewBinding {
    val friendDirectoryLayoutRecycler: RecyclerView = rootView.findViewById(R.id.friend_directory_layout_recycler)
    val friendDirectoryScreenProgress: ProgressBar = rootView.findViewById(R.id.friend_directory_screen_progress)
    val friendDirectoryScreenDesc: TextView = rootView.findViewById(R.id.friend_directory_screen_desc)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * No parent is given, so the root's layout_ attributes take effect only once a parent adds
         * it.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = GbDirectoryLayoutBinding(inflater.inflate(R.layout.gb_directory_layout, null, false))
    }
}
