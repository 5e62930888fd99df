/*
 * Binds the friend edit form: from the friend_edit_screen tree that inflate builds, the
 * constructor looks up the first-name, last-name and softphone fields and the save button, each
 * once.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the friend_edit_screen layout. */
class FriendEditScreenBinding private constructor(private val rootView: View) : ViewBinding {
    val friendEditFirstName: EditText = rootView.findViewById(R.id.friend_edit_first_name)
    val friendEditLastName: EditText = rootView.findViewById(R.id.friend_edit_last_name)
    val friendEditSoftphone: EditText = rootView.findViewById(R.id.friend_edit_softphone)
    val friendEditSave: Button = rootView.findViewById(R.id.friend_edit_save)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * No parent is passed, so the root stays detached until the caller adds it somewhere.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FriendEditScreenBinding(inflater.inflate(R.layout.friend_edit_screen, null, false))
    }
}
