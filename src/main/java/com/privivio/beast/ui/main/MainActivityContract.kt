/*
 * Defines the contract between the main activity and its presenter. The presenter decides and the
 * View only renders: pages, skin, progress, avatar, fullscreen frames and the location prompt. The
 * presenter also takes page-level requests that arrive from the WebView's clients and the
 * JavaScript bridge.
 */
package com.privivio.beast.ui.main

import android.net.Uri
import android.widget.FrameLayout
import com.privivio.beast.domain.branding.SkinColors
import com.privivio.beast.modules.common.HeaderModel
import com.privivio.beast.ui.BaseActivityContract
import com.privivio.beast.ui.main.webview.LocationRequest

interface MainActivityContract {

    interface View : BaseActivityContract.View {

        fun applySkin(skinColors: SkinColors)

        fun hideFullScreenView()

        fun loadUrl(url: String)

        fun requestLocationPermission()

        fun setWebViewProgress(progress: Int)

        fun showAvatar(uri: Uri)

        fun showFullScreenView(frameLayout: FrameLayout)
    }

    interface Presenter : BaseActivityContract.Presenter {

        /**
         * Starts a system download of the address with the session's cookies.
         */
        fun downloadFile(uri: Uri)

        fun hideFullScreenView()

        /**
         * granted is already reduced to one flag from the first grant result.
         */
        fun onRequestPermissionsResult(requestCode: Int, granted: Boolean)

        fun onSectionSelected(section: HeaderModel.Section)

        /**
         * Keeps the request until the permission result arrives.
         */
        fun requestLocationPermission(locationRequest: LocationRequest)

        /**
         * Must be called before anything that reaches the view.
         */
        fun setView(view: View)

        fun showFullScreenView(frameLayout: FrameLayout)
    }
}
