/*
 * Binds the quick start screen: inflate builds quick_start_screen and the constructor looks up the
 * one LinearLayout that holds its items; getRoot returns the inflated root, not that container.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the quick_start_screen layout. */
class QuickStartScreenBinding private constructor(private val rootView: View) : ViewBinding {
    val quickStartItems: LinearLayout = rootView.findViewById(R.id.quick_start_items)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = QuickStartScreenBinding(inflater.inflate(R.layout.quick_start_screen, null, false))
    }
}
