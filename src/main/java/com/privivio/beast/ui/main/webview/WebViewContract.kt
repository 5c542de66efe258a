/*
 * Contracts between the WebView's client and the presenter.
 */
package com.privivio.beast.ui.main.webview

import android.net.Uri
import android.webkit.WebView

interface WebViewContract {

    interface View {

        /** Routes an address that the page opens; true when the WebView must not load it itself. */
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    }

    /**
     * Page events and progress reported from the WebView's clients.
     */
    interface Presenter {

        fun onPageFinished(uri: Uri)

        fun onPageStarted(uri: Uri)

        fun onReceivedError()

        fun setWebViewProgress(progress: Int)
    }
}
