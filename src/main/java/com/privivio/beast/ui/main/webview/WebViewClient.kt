/*
 * Intercepts every navigation and passes page events on to the presenter, after converting each
 * URL with Uri.parse.
 */
package com.privivio.beast.ui.main.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.privivio.beast.modules.common.ExternalBrowserService
import com.privivio.beast.modules.common.UriService
import com.privivio.beast.ui.main.MainActivityContract
import javax.inject.Inject
import javax.inject.Singleton

/** Routes the portal's links and reports page events to the presenter. */
@Singleton
class WebViewClient @Inject constructor(
        private val uriService: UriService,
        private val mainActivityPresenter: MainActivityContract.Presenter,
        private val webViewPresenter: WebViewContract.Presenter,
        private val externalBrowserService: ExternalBrowserService
) : android.webkit.WebViewClient(), WebViewContract.View {

    @Deprecated("Called by the WebView for each navigation")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = uriService.parse(url)
        // Order matters: blocked addresses and same-origin bogus files are dropped, downloadable
        // ones are downloaded even from other origins, other origins open outside, and the rest
        // load here.
        when {
            uriService.isBlocked(uri) ||
                    uriService.isSameOrigin(uri) && uriService.isBogusFile(uri) -> Unit
            uriService.isDownloadable(uri) -> mainActivityPresenter.downloadFile(uri)
            !uriService.isSameOrigin(uri) -> externalBrowserService.open(uri)
            else -> view.loadUrl(uri.toString())
        }
        // Always true, so the WebView never loads on its own; same-origin pages go through loadUrl
        // with the parsed address.
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) =
            webViewPresenter.onPageStarted(Uri.parse(url))

    override fun onPageFinished(view: WebView, url: String) =
            webViewPresenter.onPageFinished(Uri.parse(url))

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures raise the error modal; failing images or scripts are ignored.
        if (request.isForMainFrame) webViewPresenter.onReceivedError()
    }
}
