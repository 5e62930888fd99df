/*
 * Installs its own WebViewClient, which forwards page starts, page finishes and every link tap to
 * three PublishSubjects, so a subscriber sees only the events that come after it subscribes.
 * Setting another webViewClient from outside would stop all three streams.
 */
package com.lanvino.common.ui.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A WebView whose page loads and link taps come as streams. Taps on http(s) links load in the view;
 * any other link is left to the subscriber of [overrideUrlObservable].
 */
class CpcWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {
    private val pageStarted = PublishSubject.create<String>()
    private val pageFinished = PublishSubject.create<String>()
    private val overrideUrl = PublishSubject.create<String>()

    val loadPageStartedObservable: Observable<String> = pageStarted
    val loadPageFinishedObservable: Observable<String> = pageFinished
    val overrideUrlObservable: Observable<String> = overrideUrl

    init {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A null url is sent as an empty string, because the streams can't carry null.
                pageStarted.onNext(url.orEmpty())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pageFinished.onNext(url.orEmpty())
            }

            // Both overloads go through onLinkTapped: this one on newer Android, the string one on
            // older versions.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean =
                onLinkTapped(request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean = onLinkTapped(url)
        }
    }

    private fun onLinkTapped(url: String): Boolean {
        overrideUrl.onNext(url)
        // Returning false lets the WebView load the link itself and true stops it, so an https
        // page loads here while a mailto: or tel: link only reaches the stream; http(s) links are
        // emitted as well.
        return !(url.startsWith("http://") || url.startsWith("https://"))
    }
}
