/*
 * Shows a configured web page in an embedded web view, and swaps it for an offline error panel
 * when there is no network. onCreate copies the URL, title and POST body from saved state into the
 * presenter, links page-load events to the progress bar, and routes link taps. It then loads the
 * page or shows the error panel. onStart subscribes to network changes, which only ever switch to
 * the error panel; the retry button is the only path back to the web view. The presenter holds the
 * state both phases read, and onStop drops the network subscription made in onStart.
 */
package com.lanvino.voip.ui.main.settings.webview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import com.lanvino.common.databinding.WebViewLayoutBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class WebViewScreen : AbstractScreen<WebViewPresenter, WebViewLayoutBinding>() {

    /**
     * Set in onStart, then disposed and cleared in onStop, so a started screen holds one live
     * network subscription.
     */
    private var networkDisposable: Disposable? = null
    val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    val TAG: String = "WebViewScreen"

    val webView: CpcWebView
        get() = binding.webView

    val progressBar: ProgressBar
        get() = binding.webViewProgressBar

    private val noInternetConnectionView: LinearLayoutCompat
        get() = binding.noInternetConnectionView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupConfig(savedInstanceState)

        // Each page start shows the progress bar, and the finish event below hides it again.
        webView.loadPageStartedObservable.subscribeBy(
            onError = {},
            onComplete = {},
            onNext = {
                progressBar.visibility = View.VISIBLE
            }
        )

        webView.loadPageFinishedObservable.subscribeBy(
            onError = {},
            onComplete = {},
            onNext = {
                progressBar.visibility = View.GONE
            }
        )

        // Link taps passed on by the web view arrive here. When offline, the error panel replaces
        // the page instead of acting on the link.
        webView.overrideUrlObservable.subscribeBy(
            onError = {},
            onComplete = {},
            onNext = { url ->

                if (!networkStateReceiver.activeNetworkEvent.hasNetwork) {
                    Log.i(TAG, "override url not possible, don't have networking")
                    val message = activity.resources.getString(R.string.tNoInternetConnection)
                    switchToNoInternetConnectionView(message)
                } else {
                    handleOverrideUrlActions(url)
                }
            }
        )

        // The first load passes reload = true, so history and cache are wiped before the
        // configured page is fetched.
        if (!networkStateReceiver.activeNetworkEvent.hasNetwork) {
            val message = activity.resources.getString(R.string.tNoInternetConnection)
            switchToNoInternetConnectionView(message)
        } else {
            // Load the configured url.
            loadUrl(webView, presenter.url, presenter.param, true)
        }
    }

    /**
     * Copies only the keys present in the bundle, and leaves the presenter's other values as they
     * are. A null bundle changes nothing. It runs before any load, so a recreated screen loads the
     * same page.
     */
    private fun setupConfig(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(WEB_VIEW_URL)) {
                // A key that is present must map to a non-null String, or the !! throws.
                presenter.url = savedInstanceState.getString(WEB_VIEW_URL)!!
            }

            if (savedInstanceState.containsKey(WEB_VIEW_TITLE)) {
                presenter.title = savedInstanceState.getString(WEB_VIEW_TITLE)!!
            }

            if (savedInstanceState.containsKey(WEB_VIEW_PARAM)) {
                presenter.param = savedInstanceState.getString(WEB_VIEW_PARAM)!!
            }
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)

        // Without a network the tap does nothing and the error view stays. A page not yet loaded
        // (the screen opened offline) is loaded now.
        binding.retryButton.onClick {
            if (networkStateReceiver.activeNetworkEvent.hasNetwork) {
                switchToWebView()
                if (webView.url == null) loadUrl(webView, presenter.url, presenter.param, true)
            }
        }

        // Events are observed on the main thread because the handler changes views. Only loss of
        // network is acted on; when the network returns, the error panel stays until retry is
        // tapped.
        networkDisposable = networkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {},
                onComplete = {},
                onNext = { networkEvent ->
                    if (!networkEvent.hasNetwork) {
                        val message = activity.resources.getString(R.string.tNoInternetConnection)
                        switchToNoInternetConnectionView(message)
                    }
                }
            )
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Pairs with the subscribe in onStart.
        presenter.unsubscribe(this)
        networkDisposable?.dispose()
        networkDisposable = null
    }

    override fun getPresenterClass() = WebViewPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) = Unit

    override fun getTitle(): String = presenter.title

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): WebViewLayoutBinding {
        return WebViewLayoutBinding.inflate(inflater)
    }

    /**
     * Also hides the progress bar, so a load that was cut off leaves no spinner behind the error
     * panel.
     */
    private fun switchToNoInternetConnectionView(errorMessage: String) {
        progressBar.visibility = View.GONE
        webView.visibility = View.GONE

        binding.webViewErrorDesc.text = errorMessage
        noInternetConnectionView.visibility = View.VISIBLE
    }

    private fun switchToWebView() {
        webView.visibility = View.VISIBLE
        noInternetConnectionView.visibility = View.GONE
    }

    /**
     * A plain prefix test: for example "tel:123" matches "tel" and goes to MainActivity as an
     * ACTION_VIEW intent with the URL as its data. URLs with no listed prefix get no action here.
     */
    fun handleOverrideUrlActions(url: String) {
        if (url.startsWith("cpctel") || url.startsWith("sip") || url.startsWith("tel")
            || url.startsWith(getString(R.string.collaboration_scheme))
        ) {
            val uri = Uri.parse(url)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            intent.setClass(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * With reload, back history and the cache, disk files included, are cleared first. This
     * happens even when url is null or empty, which then loads nothing.
     */
    fun loadUrl(webView: WebView, url: String?, postParams: String = "", reload: Boolean = false) {
        if (reload) {
            webView.clearHistory()
            webView.clearCache(true)
        }
        if (!url.isNullOrEmpty()) {
            Log.i(TAG, "loadURL:$url")
            val urlWithProtocol = if (url.startsWith("http://") || url.startsWith("https://")) {
                url
            } else {
                // Add https or http protocol if not present on URL
                if (presenter.isFeaturePermitClearTextTraffic()) {
                    "http://$url"
                } else {
                    "https://$url"
                }
            }
            // An empty postParams gives a GET. Any other value is sent as the body of a POST, as
            // UTF-8 bytes.
            if (postParams.isEmpty()) {
                // GET method
                Log.i(TAG, "method GET")
                webView.loadUrl(urlWithProtocol)
            } else {
                Log.i(TAG, "method POST")
                Log.i(TAG, "postParams length= ${postParams.length}")
                // POST method
                webView.postUrl(urlWithProtocol, postParams.toByteArray())
            }
        }
    }

    /**
     * Shows Up navigation when the screen has no parent, and the default action otherwise.
     */
    override fun getToolbarNavigationAction() = if (parent == null)
        ToolbarNavigationAction.Up
    else
        ToolbarNavigationAction.Default

    /**
     * Bundle keys that setupConfig reads the URL, title and POST body from.
     */
    companion object {
        val WEB_VIEW_URL = "WEB_VIEW_URL"
        val WEB_VIEW_TITLE = "WEB_VIEW_TITLE"
        val WEB_VIEW_PARAM = "WEB_VIEW_PARAM"
    }
}
