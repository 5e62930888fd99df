/*
 * Takes usage events under typed names and writes each one to the debug log under the
 * FirebaseEventsExecutor tag. Nothing is sent anywhere else.
 */
package com.lanvino.common.analytics

import com.lanvino.common.util.Log

/** Usage events; Firebase analytics is not part of this build, so they go to the log. */
object FirebaseEventsExecutor {
    object ConvTrack {
        enum class FirebaseAnalyticsChatType { SIP, XMPP, OTHER }
        enum class MessageType { COLLAB, CHATROOM, ONE_TO_ONE }
        enum class MessageVisibility { PUBLIC, PRIVATE }

        /**
         * A field left unset is logged as the word null.
         */
        class ConvTrackItem {
            var chatType: FirebaseAnalyticsChatType? = null
            var messageType: MessageType? = null
            var messageVisibility: MessageVisibility? = null
        }

        fun reportConvTrack(item: ConvTrackItem) {
            Log.d("FirebaseEventsExecutor", "conv_track ${item.chatType} ${item.messageType} ${item.messageVisibility}")
        }
    }

    object UiInteraction {
        object Notifications {
            fun log(action: String) {
                Log.d("FirebaseEventsExecutor", "ui_interaction notifications $action")
            }
        }
    }
}
