/*
 * Gives out the classes of the app's service, activities and notification action receiver through
 * one shared instance, so other code can point at these components by class. setMessaging in
 * BriaGraph passes this instance to the notification intent creator.
 */
package com.lanvino.common.modules

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import com.lanvino.common.notification.NotificationActionReceiver
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.SplashActivity

/** Names the classes of the app's components, for code that starts them. */
class ModuleClassFinder private constructor() {
    val serviceClass: Class<out Service> = ControllersService::class.java

    val callActivityClass: Class<out Activity> = CallActivity::class.java
    val mainActivityClass: Class<out Activity> = MainActivity::class.java
    val notificationActionReceiverClass: Class<out BroadcastReceiver> = NotificationActionReceiver::class.java

    fun getSplashActivityClass(): Class<out Activity> = SplashActivity::class.java

    companion object {
        /**
         * Created once, when the companion is first used, and returned by every call to
         * getInstance.
         */
        private val instance = ModuleClassFinder()

        @JvmStatic
        fun getInstance(): ModuleClassFinder = instance
    }
}
