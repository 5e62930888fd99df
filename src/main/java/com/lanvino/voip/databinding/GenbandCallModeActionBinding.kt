/*
 * Binds a layout whose root is itself a RecyclerView, so the binding holds one view, and
 * callModeActionList is the same object that getRoot() returns.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the genband_call_mode_action layout. */
class GenbandCallModeActionBinding private constructor(private val rootView: RecyclerView) : ViewBinding {
    val callModeActionList: RecyclerView = rootView

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The cast throws ClassCastException if the layout's root is not a RecyclerView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            GenbandCallModeActionBinding(inflater.inflate(R.layout.genband_call_mode_action, null, false) as RecyclerView)
    }
}
