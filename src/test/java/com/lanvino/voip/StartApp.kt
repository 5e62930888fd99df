package com.lanvino.voip

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app from SplashActivity under Robolectric and prints what MainActivity shows. The
 * phone's part is done by hand: the service that the splash starts is created, and the activity
 * that the splash opens is started.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val serviceIntent = shadowOf(application).nextStartedService
        Robolectric.buildService(Class.forName(serviceIntent.component!!.className).asSubclass(android.app.Service::class.java), serviceIntent)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("MainActivity shows:")
        printTexts(main.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
