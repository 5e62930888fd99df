package com.lanvino.voip

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.BriaApplication
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Brings the app's controllers up the way the app does, through the controllers service. */
fun startControllers(): BriaApplication {
    Robolectric.buildService(ControllersService::class.java).create()
    shadowOf(Looper.getMainLooper()).idle()
    return RuntimeEnvironment.getApplication() as BriaApplication
}

/** Starts MainActivity the way the splash does and closes the wizard page that it opens with. */
fun startMainActivity(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressedDispatcher.onBackPressed()
    return activity
}

fun View.texts(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The text of a conversation's row: a text row's own, or an item's title and state. */
fun View.rowText(): String = (this as? TextView)?.text?.toString()
    ?: listOf(R.id.im_item_title, R.id.im_item_description).map { findViewById<TextView>(it).text }.filter { it.isNotEmpty() }.joinToString("  ")

/** Clicks the view labelled [label] under this view. */
fun View.click(label: String) {
    shadowOf(Looper.getMainLooper()).idle()
    texts().first { it.text.toString() == label }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for work on other threads, running what it posts to the main thread. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
