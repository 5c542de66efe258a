/*
 * Shows a full-screen image preview. The presenter reads the launch intent and calls preview with
 * a URI, which Picasso loads into the zoomable PhotoView.
 */
package com.privivio.beast.ui.preview.image

import android.net.Uri
import android.os.Bundle

import com.squareup.picasso.Picasso
import com.privivio.beast.Application
import com.privivio.beast.R
import com.privivio.beast.ui.preview.BaseActivity

import javax.inject.Inject

import uk.co.senab.photoview.PhotoView

class Activity : BaseActivity<ActivityPresenter>() {

	@Inject lateinit var picasso: Picasso

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_preview_image)
		// Picasso is injected here, before handleIntent can lead to preview, which uses it.
		Application.applicationComponent.inject(this)
		presenter.setView(this)
		presenter.handleIntent(intent)
	}

	override fun preview(uri: Uri) {
		picasso.load(uri).into(findViewById<PhotoView>(R.id.previewImage))
	}

}
