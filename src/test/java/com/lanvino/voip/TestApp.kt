package com.lanvino.voip

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.lanvino.common.BriaApplication
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationMessages
import org.junit.Assert.assertEquals

/** Runs what waits on the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Brings the app's controllers up the way the app does, through the controllers service. */
fun startControllers(): BriaApplication {
    Robolectric.buildService(ControllersService::class.java).create()
    idle()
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
    idle()
    texts().first { it.text.toString() == label }.performClick()
    idle()
}

/** Waits up to ten seconds for work on other threads, running what it posts to the main thread. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Picks [name] in the friend picker that shows. */
fun pickFriend(name: String) {
    val picker = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.friend_picker_screen_recycler)
    waitFor { picker.childCount > 0 }
    (0 until picker.childCount).map { picker.getChildAt(it) }.first { (it as TextView).text.startsWith(name) }.performClick()
    idle()
}

/** Switches the device's network on or off and tells the app, as Android does. */
fun setNetwork(connected: Boolean) {
    val application = RuntimeEnvironment.getApplication()
    val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
    shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected))
    application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    idle()
}

/** Opens the menu of [anchor]: its list, or null while none shows. */
fun openMenu(anchor: View): ListView? {
    anchor.performClick()
    idle()
    return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView?.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as? ListView }
}

/** Picks [label] from the menu that [anchor] opens; the menu follows a selection a moment later, so it is opened again until the item shows. */
fun pickFromMenu(anchor: View, label: String) {
    lateinit var list: ListView
    var position = -1
    waitFor {
        list = openMenu(anchor) ?: return@waitFor false
        position = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == label } ?: -1
        if (position < 0) shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        position >= 0
    }
    list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    idle()
}

/** Rings the primary account from [number] and messages it from there: the call's and the message's notifications and the conversation that the latter opens name [name]. */
fun assertCallAndMessageNamed(number: String, name: String) {
    val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    val account = BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!
    BriaGraph.sipPhone.receiveCall(account, "sip:$number@lanvino.com")
    val ringing = notifications.allNotifications.single { it.channelId == "1" }
    assertEquals(name, ringing.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!.name)
    BriaGraph.sipPhone.messages.receive(account, "$number@lanvino.com", "hi")
    waitFor { notifications.allNotifications.any { it.channelId == NotificationMessages.CHANNEL_ID } }
    val message = notifications.allNotifications.single { it.channelId == NotificationMessages.CHANNEL_ID }
    assertEquals(name, message.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    val conversation = Robolectric.buildActivity(MainActivity::class.java, shadowOf(message.contentIntent).savedIntent).setup().get()
    waitFor { conversation.title == name }
}
