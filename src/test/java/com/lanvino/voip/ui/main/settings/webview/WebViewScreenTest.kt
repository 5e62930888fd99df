/*
 * Robolectric tests of WebViewScreen, opened in MainActivity through intent extras that name the
 * screen, URL, title and an optional POST parameter. PostRecordingWebView shadows WebView and
 * records postUrl calls, while ShadowWebView's lastLoadedUrl covers GET loads. Before each test
 * the Rx io scheduler is swapped for a trampoline, so work the screen schedules there finishes
 * before the next assertion. Tests drive the WebViewClient the screen installs and toggle the
 * network, checking the load method, added scheme, progress bar, offline view and retry, tel links
 * and conference links.
 */
package com.lanvino.voip.ui.main.settings.webview

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.collaboration.ConferenceServer
import com.lanvino.voip.R
import com.lanvino.voip.click
import com.lanvino.voip.setNetwork
import com.lanvino.voip.startControllers
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.waitFor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView records GET loads only; this one records POST loads too. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Both stay null until postUrl is called, and each call overwrites them.
     */
    var postedUrl: String? = null
    var postedData: ByteArray? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url
        postedData = postData
    }
}

/**
 * Registers the shadow, so every WebView in these tests records POST loads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class WebViewScreenTest {
    /**
     * Runs before startControllers below, since initializers go in declaration order; the single
     * account's domain is the one the conference bridge is dialled on.
     */
    init {
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"alice","Domain":"example.org"}]""")
    }

    private val application = startControllers()

    @Before
    fun runIoOnTheCallingThread() {
        // Trampoline runs io work on the calling thread, so loads and network checks complete
        // synchronously.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetRx() {
        // Clears the handler, so later tests get the normal schedulers.
        RxJavaPlugins.reset()
    }

    private fun openWebView(url: String, param: String? = null): MainActivity {
        val intent = Intent(application, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SCREEN, EMainScreenList.WEB_VIEW.name)
            .putExtra(WebViewScreen.WEB_VIEW_URL, url)
            .putExtra(WebViewScreen.WEB_VIEW_TITLE, "Page")
        // The parameter extra is only added when given; tests show the screen then loads by POST.
        param?.let { intent.putExtra(WebViewScreen.WEB_VIEW_PARAM, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Returns a plain View so visibility checks need no type argument.
     */
    private fun MainActivity.view(id: Int): View = findViewById(id)

    @Test
    fun loadsTheUrlByGetWithAScheme() {
        val activity = openWebView("example.org/page")
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("https://example.org/page", shadowOf(webView).lastLoadedUrl)
        assertEquals("Page", activity.title)
    }

    @Test
    fun loadsTheUrlByPostWithTheParam() {
        val activity = openWebView("http://example.org/form", "a=1&b=2")
        val shadow = Shadow.extract<PostRecordingWebView>(activity.findViewById(R.id.web_view))
        assertEquals("http://example.org/form", shadow.postedUrl)
        // The POST body is the parameter string's bytes.
        assertEquals("a=1&b=2", String(shadow.postedData!!))
    }

    @Test
    fun pageStartAndFinishShowAndHideTheProgress() {
        val activity = openWebView("https://example.org")
        val webView = activity.findViewById<WebView>(R.id.web_view)
        // The client the screen installed; calling it directly stands for page events.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://example.org", null)
        assertEquals(View.VISIBLE, activity.view(R.id.web_view_progress_bar).visibility)
        client.onPageFinished(webView, "https://example.org")
        assertEquals(View.GONE, activity.view(R.id.web_view_progress_bar).visibility)
    }

    @Test
    fun offlineShowsNoInternetAndRetryReturnsWithNetwork() {
        val activity = openWebView("https://example.org")
        setNetwork(false)
        // Losing the network while open swaps the web view for the no-internet view.
        assertEquals(View.VISIBLE, activity.view(R.id.no_internet_connection_view).visibility)
        assertEquals(View.GONE, activity.view(R.id.web_view).visibility)

        activity.view(R.id.retry_button).performClick()
        // Retry while still offline keeps the no-internet view.
        assertEquals(View.VISIBLE, activity.view(R.id.no_internet_connection_view).visibility)

        setNetwork(true)
        activity.view(R.id.retry_button).performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.web_view).visibility)
        assertEquals(View.GONE, activity.view(R.id.no_internet_connection_view).visibility)
    }

    @Test
    fun startingOfflineShowsNoInternet() {
        setNetwork(false)
        val activity = openWebView("https://example.org")
        assertEquals(View.VISIBLE, activity.view(R.id.no_internet_connection_view).visibility)
        // Starting offline loads nothing until a retry with the network back.
        assertEquals(null, shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        setNetwork(true)
        activity.view(R.id.retry_button).performClick()
        assertEquals("https://example.org", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun telLinkGoesToMainActivity() {
        val activity = openWebView("https://example.org")
        val webView = activity.findViewById<WebView>(R.id.web_view)
        // The deprecated String overload is the one called here.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "tel:5551234")
        // A tel link hands off to MainActivity as an ACTION_VIEW intent with the tel URI as data.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:5551234", started.dataString)
    }

    @Test
    fun aConferenceLinkOnTheHelpPageJoinsTheConference() = ConferenceServer().use { server ->
        val settings = BriaGraph.getSettings()
        settings.set(ESetting.CollaborationServerUrl, server.url)
        settings.set(ESetting.HelpUrl, server.url + "/help")
        // The stub's conference 7, with bridge conf-7.
        server.conferences["bob"] = JSONObject().put("id", "7").put("bridge", "conf-7")
        val activity = startMainActivity()
        // Help opens the web view on the HelpUrl served by the stub.
        activity.window.decorView.click(activity.getString(R.string.tHelp))
        val webView = activity.findViewById<WebView>(R.id.web_view)
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, server.url.replace("http", "collab") + "/conferences/7")
        // The intent the web view started is fed to a new MainActivity, which joins the
        // conference.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitFor { BriaGraph.phoneCtrl.callList.isNotEmpty() }
        // The bridge is called as a SIP address on the account domain set in the init block.
        assertEquals("sip:conf-7@example.org", BriaGraph.sipPhone.conversations.single().remoteAddress)
        assertTrue(BriaGraph.collaborationController.hasConferenceCall())
    }
}
