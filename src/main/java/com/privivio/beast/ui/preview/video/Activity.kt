/*
 * Plays the intent's video with playback controls.
 */
package com.privivio.beast.ui.preview.video

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.privivio.beast.Application
import com.privivio.beast.R
import com.privivio.beast.ui.preview.BaseActivity
import com.privivio.beast.ui.preview.image.ActivityPresenter

class Activity : BaseActivity<ActivityPresenter>() {

    /**
     * Layout before lookup, injection before presenter, and setView before handleIntent, which
     * calls preview on the view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_video)
        Application.applicationComponent.inject(this)
        presenter.setView(this)
        presenter.handleIntent(intent)
    }

    override fun preview(uri: Uri) {
        val videoView = findViewById<VideoView>(R.id.previewVideo)
        // The MediaController provides play, pause and seek controls.
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(uri)
        // Playback starts once the video has been prepared.
        videoView.start()
    }
}
