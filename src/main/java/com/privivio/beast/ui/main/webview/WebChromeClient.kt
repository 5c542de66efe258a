/*
 * Passes the WebView's browser events to the main activity's presenters: page progress, fullscreen
 * video, file uploads, geolocation prompts and popup windows. fullscreenViewComponent builds the
 * fullscreen frame, and the presenter shows it. The client also becomes the MediaPlayer error and
 * completion listener of a fullscreen VideoView, so either event hides that view again. A popup
 * request gets a throwaway WebView, and the first URL it loads goes to an external browser or back
 * into the original WebView.
 */
package com.privivio.beast.ui.main.webview

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.VideoView

import com.privivio.beast.domain.common.RequestCode
import com.privivio.beast.modules.common.ExternalBrowserService
import com.privivio.beast.modules.common.UriService
import com.privivio.beast.modules.file.FileChooserService
import com.privivio.beast.ui.main.MainActivityContract

class WebChromeClient(
	private val fileChooserService: FileChooserService,
	private val uriService: UriService,
	private val mainActivityPresenter: MainActivityContract.Presenter,
	private val webViewPresenter: WebViewContract.Presenter,
	private val fullscreenViewComponent: FullscreenViewComponent,
	private val externalBrowserService: ExternalBrowserService,
	private val context: Context
) : android.webkit.WebChromeClient(), MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	override fun onProgressChanged(view: WebView, progress: Int) {
		webViewPresenter.setWebViewProgress(progress)
	}

	override fun onShowCustomView(view: View, callback: CustomViewCallback) {
		// A null frame from getFrameLayout means nothing is shown.
		fullscreenViewComponent.getFrameLayout(view, callback)?.let {
			mainActivityPresenter.showFullScreenView(it)
		}
		// A video's end or failure closes the fullscreen view as well.
		(((view as? FrameLayout)?.focusedChild ?: view) as? VideoView)?.apply {
			setOnErrorListener(this@WebChromeClient)
			setOnCompletionListener(this@WebChromeClient)
		}
	}

	override fun onHideCustomView() {
		// The presenter is told to hide only when destroyFrameLayout returns true.
		if (fullscreenViewComponent.destroyFrameLayout()) mainActivityPresenter.hideFullScreenView()
	}

	override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParameters: FileChooserParams): Boolean {
		mainActivityPresenter.requestWritePermissions()
		mainActivityPresenter.startActivity(
			fileChooserService.getImageCaptureAndFileChooserIntent(filePathCallback),
			RequestCode.FILE_CHOOSER
		)
		// Returning true tells the WebView that the chooser is handled and that filePathCallback
		// will be answered later.
		return true
	}

	override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
		val originUri = uriService.parse(origin)
		val locationRequest = LocationRequest(originUri, callback)
		// Prompts from other origins are denied at once, and only same-origin requests reach the
		// presenter's permission flow.
		when (uriService.isSameOrigin(originUri)) {
			false -> locationRequest.apply(false)
			true -> mainActivityPresenter.requestLocationPermission(locationRequest)
		}
	}

	override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
		onHideCustomView()
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true
	}

	override fun onCompletion(mp: MediaPlayer) {
		mp.stop()
		onHideCustomView()
	}

	override fun onCreateWindow(originalWebView: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMessage: Message): Boolean {
		val targetWebView = WebView(context)

		targetWebView.webViewClient = object : WebViewClient() {
			private fun handle(url: String) {
				// The first resource load or page start in the popup decides where the URL goes,
				// and the popup WebView is then destroyed.
				if (uriService.shouldAllowNewWindow(uriService.parse(originalWebView.url))) {
					externalBrowserService.open(uriService.parse(url))
				} else {
					originalWebView.loadUrl(url)
				}
				targetWebView.destroy()
			}

			override fun onLoadResource(view: WebView, url: String) = handle(url)

			override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = handle(url)
		}

		(resultMessage.obj as WebView.WebViewTransport).webView = targetWebView
		// Sending the message hands targetWebView back to the WebView, which then loads the new
		// window into it.
		resultMessage.sendToTarget()
		return true
	}

}
