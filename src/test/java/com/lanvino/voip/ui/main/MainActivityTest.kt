package com.lanvino.voip.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.startControllers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class EventPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { SUBSCRIBED }

    override fun onSubscribe() {
        super.onSubscribe()
        firePresenterEvent(Events.SUBSCRIBED, "hello")
    }
}

class EventScreen : AbstractScreen<EventPresenter, EventScreen.Binding>() {
    class Binding(private val root: FrameLayout) : ViewBinding {
        override fun getRoot(): View = root
    }

    companion object {
        val received = mutableListOf<Any?>()
        var shown: EventScreen? = null
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = Binding(FrameLayout(inflater.context))

    override fun getPresenterClass() = EventPresenter::class.java

    override fun onStart(savedInstanceState: android.os.Bundle?) {
        super.onStart(savedInstanceState)
        shown = this
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        received.add(event.data)
    }
}

enum class TestScreens(override val screenClass: Class<out AbstractScreen<*, *>>) : IScreenEnum {
    EVENTS(EventScreen::class.java),
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = startControllers()

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openedScreenGetsItsPresenterEventsAfterSubscribe() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        EventScreen.received.clear()
        controller.get().showScreen(TestScreens.EVENTS, null)
        assertEquals(listOf<Any?>("hello"), EventScreen.received)

        controller.stop()
        EventScreen.shown!!.presenter.firePresenterEvent(EventPresenter.Events.SUBSCRIBED, "after stop")
        assertEquals(listOf<Any?>("hello"), EventScreen.received)
    }

    @Test
    fun helpEntryOpensTheWebViewAndUpClosesIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        buttons(activity.window.decorView).first { it.text == activity.getString(R.string.tHelp) }.performClick()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("https://help.lanvino.com", shadowOf(webView).lastLoadedUrl)
        assertEquals(activity.getString(R.string.tHelp), activity.title)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertNull(activity.findViewById<WebView>(R.id.web_view))
        assertEquals(activity.getString(R.string.app_name), activity.title)
    }
}
