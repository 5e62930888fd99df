/*
 * Binds the conversation screen. inflate builds the conv_screen tree, and the constructor looks up
 * its subtitle and participant labels, the message list, the typing line, the input field, the
 * send and menu buttons, the presence and private-room images and the SMS counter. The private
 * constructor leaves inflate as the only way to get an instance.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Typed references to the views of the conv_screen layout. */
class ConvScreenBinding private constructor(private val rootView: View) : ViewBinding {
    val convSubtitle: TextView = rootView.findViewById(R.id.conv_subtitle)
    val convParticipants: TextView = rootView.findViewById(R.id.conv_participants)
    val convMessages: RecyclerView = rootView.findViewById(R.id.conv_messages)
    val convTyping: TextView = rootView.findViewById(R.id.conv_typing)
    val convInput: EditText = rootView.findViewById(R.id.conv_input)
    val convSend: Button = rootView.findViewById(R.id.conv_send)
    val convMenu: Button = rootView.findViewById(R.id.conv_menu)
    val convPresence: ImageView = rootView.findViewById(R.id.conv_presence)
    val convPrivateRoom: ImageView = rootView.findViewById(R.id.conv_private_room)
    val convSmsCounter: TextView = rootView.findViewById(R.id.conv_sms_counter)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The parent is null and attachToRoot is false, so the returned root stays detached until
         * a caller adds it to a view group.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ConvScreenBinding(inflater.inflate(R.layout.conv_screen, null, false))
    }
}
