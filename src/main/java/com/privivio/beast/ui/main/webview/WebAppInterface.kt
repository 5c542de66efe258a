/*
 * Sends content the web page picks either to an in-app preview or to a download. JavaScript calls
 * handleContent with a download URI, a view URI and a media type. Forced downloads and types that
 * cannot be previewed go to the presenter's downloadFile with the download URI. Previewable images
 * and videos open the matching preview activity on the view URI.
 */
package com.privivio.beast.ui.main.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

import com.privivio.beast.modules.common.MediaTypeService
import com.privivio.beast.modules.common.UriService
import com.privivio.beast.ui.main.MainActivityContract
import com.privivio.beast.ui.preview.BaseActivity
import com.privivio.beast.ui.preview.image.Activity

import kotlin.reflect.KClass

class WebAppInterface(
	private val context: Context,
	private val uriService: UriService,
	private val mediaTypeService: MediaTypeService,
	private val presenter: MainActivityContract.Presenter
) {

	@JavascriptInterface
	fun handleContent(downloadUri: String, viewUri: String, mediaType: String, forceDownload: Boolean) {
		when {
			// This branch is checked first, so a forced download wins even when the media type
			// could be previewed.
			forceDownload -> presenter.downloadFile(uriService.parse(downloadUri))
			mediaTypeService.isPreviewableImage(mediaTypeService.parse(mediaType)) -> {
				preview(uriService.parse(viewUri), Activity::class)
			}
			mediaTypeService.isPreviewableVideo(mediaTypeService.parse(mediaType)) -> {
				preview(uriService.parse(viewUri), com.privivio.beast.ui.preview.video.Activity::class)
			}
			else -> presenter.downloadFile(uriService.parse(downloadUri))
		}
	}

	private fun preview(uri: Uri, activityClass: KClass<out BaseActivity<*>>) {
		context.startActivity(
			Intent(context, activityClass.java)
				.setData(uri)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		)
	}

}
