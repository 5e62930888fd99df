package com.lanvino.common.pushtotalk

import android.content.Intent
import com.lanvino.common.util.Log

/** The user swiped a push-to-talk call's notification away; it is recorded in the log. */
class UseCasePttNotificationDismissed {
    fun process(intent: Intent) {
        Log.i("UseCasePttNotificationDismissed", "PTT notification dismissed")
    }
}
