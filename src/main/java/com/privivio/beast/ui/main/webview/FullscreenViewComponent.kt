/*
 * Keeps one fullscreen view from the WebView, such as a video, inside a frame. getFrameLayout
 * stores the frame and callback and returns the frame for display. destroyFrameLayout empties it
 * and tells the page that fullscreen ended. The two fields are null together whenever nothing is
 * shown.
 */
package com.privivio.beast.ui.main.webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import javax.inject.Inject
import javax.inject.Named

/** Holds the page's fullscreen view (a video) in a frame while it is shown. */
class FullscreenViewComponent @Inject constructor(@Named("context") private val context: Context) {

    private var frameLayout: FrameLayout? = null
    private var callback: WebChromeClient.CustomViewCallback? = null

    /** A frame holding [view], or null while another is shown (that request is ended at once). */
    fun getFrameLayout(view: View, callback: WebChromeClient.CustomViewCallback): FrameLayout? {
        // Only one fullscreen view at a time: a second request is ended at once through its own
        // callback.
        if (frameLayout != null) {
            callback.onCustomViewHidden()
            return null
        }
        this.callback = callback
        return FrameLayout(context).apply {
            // The view fills the whole frame.
            addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            frameLayout = this
        }
    }

    /** Ends the fullscreen view; false when none was shown. */
    fun destroyFrameLayout(): Boolean {
        // The frame is emptied and cleared before the callback runs.
        val frame = frameLayout ?: return false
        frame.removeAllViews()
        frameLayout = null
        // Tells the WebView that the view is gone so the page can leave fullscreen.
        callback?.onCustomViewHidden()
        callback = null
        return true
    }
}
