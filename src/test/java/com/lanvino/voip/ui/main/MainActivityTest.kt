/*
 * Exercises MainActivity's screen framework with a minimal presenter and screen that record what
 * reaches them. EventPresenter fires a SUBSCRIBED event on every subscribe. EventScreen subscribes
 * in onStart and unsubscribes in onStop, so each time a screen starts, a "hello" lands in the
 * shared received list; flow bundles, messages and results are recorded there too. The tests read
 * that list to check delivery order across screen changes, dialogs and stop, and a third test
 * follows the help entry into a WebView and back.
 */
package com.lanvino.voip.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.startControllers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.lanvino.voip.startMainActivity

class EventPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { SUBSCRIBED }

    override fun onSubscribe() {
        super.onSubscribe()
        // Because this is fired from onSubscribe, a screen sees it right after it subscribes and
        // again on every later subscribe.
        firePresenterEvent(Events.SUBSCRIBED, "hello")
    }
}

/** Records what reaches it: presenter events, messages and results. */
open class EventScreen : AbstractScreen<EventPresenter, EventScreen.Binding>() {
    class Binding(private val root: FrameLayout) : ViewBinding {
        override fun getRoot(): View = root
    }

    companion object {
        /**
         * These companion lists are shared by every EventScreen and OtherScreen instance and
         * outlive a single test, so clear() empties them before each test.
         */
        val received = mutableListOf<Any?>()
        val shown = mutableListOf<EventScreen>()
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = Binding(FrameLayout(inflater.context))

    override fun getPresenterClass() = EventPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle passed to a flow or to showScreenForResult reaches the new screen here as
        // savedInstanceState, and its "opened" value is recorded.
        savedInstanceState?.getString("opened")?.let { received.add(it) }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        shown.add(this)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Unsubscribing here keeps events fired after stop out of received, as the first test
        // checks.
        presenter.unsubscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        received.add(event.data)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        received.add("${message.getString("text")} from $sender")
    }
}

/**
 * Reuses EventScreen's recording, so a second screen type writes to the same lists.
 */
class OtherScreen : EventScreen()

enum class TestScreens(override val screenClass: Class<out AbstractScreen<*, *>>) : IScreenEnum {
    EVENTS(EventScreen::class.java),
    OTHER(OtherScreen::class.java),
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = startControllers()

    @Before
    fun clear() {
        EventScreen.received.clear()
        EventScreen.shown.clear()
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openedScreenGetsItsPresenterEventsAfterSubscribe() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().showScreen(TestScreens.EVENTS, null)
        assertEquals(listOf<Any?>("hello"), EventScreen.received)

        controller.stop()
        EventScreen.shown.last().presenter.firePresenterEvent(EventPresenter.Events.SUBSCRIBED, "after stop")
        assertEquals(listOf<Any?>("hello"), EventScreen.received)
    }

    @Test
    fun screensMoveByFlowMessagesAndResults() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showScreen(TestScreens.EVENTS, null)
        val first = EventScreen.shown.last()
        first.coordinator.flow(bundleOf("opened" to "with bundle")).goTo(TestScreens.OTHER)
        val second = EventScreen.shown.last()
        second.sendMessage(bundleOf("text" to "note"), TestScreens.EVENTS)
        activity.onBackPressedDispatcher.onBackPressed()
        // The order is: the first screen's hello, the flow bundle in OtherScreen's onCreate,
        // OtherScreen's hello, the message sent with sender OTHER, then hello again when back
        // returns to the first screen.
        assertEquals(listOf<Any?>("hello", "with bundle", "hello", "note from OTHER", "hello"), EventScreen.received)

        EventScreen.received.clear()
        first.showScreenForResult(TestScreens.OTHER, bundleOf("opened" to "in dialog"))
        val held = EventScreen.shown.last()
        // A screen shown for a result is held in a dialog, with the screen that opened it as its
        // parent.
        assertEquals(first, held.parent)
        held.publishResult(bundleOf("text" to "answer"))
        held.dismissScreenHolderDialog()
        // The bundle is recorded before the held screen's hello, and the published result arrives
        // as a message from OTHER.
        assertEquals(listOf<Any?>("in dialog", "hello", "answer from OTHER"), EventScreen.received)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun helpEntryOpensTheWebViewAndUpClosesIt() {
        val activity = startMainActivity()
        buttons(activity.window.decorView).first { it.text == activity.getString(R.string.tHelp) }.performClick()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("https://help.lanvino.com", shadowOf(webView).lastLoadedUrl)
        assertEquals(activity.getString(R.string.tHelp), activity.title)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        // Going up removes the WebView and restores the app name as the title.
        assertNull(activity.findViewById<WebView>(R.id.web_view))
        assertEquals(activity.getString(R.string.app_name), activity.title)
    }
}
