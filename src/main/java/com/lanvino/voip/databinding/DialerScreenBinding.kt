/*
 * Binds the dialer screen, including a nested holder for the dialer_grid_panel include. inflate
 * builds the dialer_screen tree. The constructor then builds the nested holder and looks up the
 * suggestion list and image and the call, voicemail, quick-start and emergency buttons.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the dialer_screen layout. */
class DialerScreenBinding private constructor(private val rootView: View) : ViewBinding {
    /** The included dialer_grid_panel layout. */
    class DialerGridPanel(val root: View) {
        val dialerEdit: EditText = root.findViewById(R.id.dialer_edit)
    }

    /**
     * The panel holder is built from the included view found by its id, so its own lookup of the
     * edit field searches only that subtree.
     */
    val dialerGridPanel = DialerGridPanel(rootView.findViewById(R.id.dialer_grid_panel))
    val dialerSuggestions: RecyclerView = rootView.findViewById(R.id.dialer_suggestions)
    val dialerSuggestionImage: ImageView = rootView.findViewById(R.id.dialer_suggestion_image)
    val dialerCall: Button = rootView.findViewById(R.id.dialer_call)
    val dialerVoicemail: Button = rootView.findViewById(R.id.dialer_voicemail)
    val dialerQuickStart: Button = rootView.findViewById(R.id.dialer_quick_start)
    val dialerEmergency: Button = rootView.findViewById(R.id.dialer_emergency)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = DialerScreenBinding(inflater.inflate(R.layout.dialer_screen, null, false))
    }
}
