/*
 * Binds a layout whose root is a single TextView; textScreenText and getRoot() are the same view,
 * and the cast in inflate throws ClassCastException if the root has another type.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the text_screen layout. */
class TextScreenBinding private constructor(private val rootView: TextView) : ViewBinding {
    val textScreenText: TextView = rootView

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = TextScreenBinding(inflater.inflate(R.layout.text_screen, null, false) as TextView)
    }
}
