/*
 * Singleton presenter for the main screen that also acts as WebViewContract.Presenter, so page
 * events and user actions share one state. onCreate loads the portal page, then the header and
 * skin. The first finished page outside login and password recovery triggers one profile load for
 * the avatar. lastUrl, isProfileRequested and locationRequest carry state between WebView
 * callbacks and the refresh, logout and permission flows.
 */
package com.privivio.beast.ui.main

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.widget.FrameLayout
import com.privivio.beast.Application
import com.privivio.beast.R
import com.privivio.beast.domain.branding.SkinColors
import com.privivio.beast.domain.common.RequestCode
import com.privivio.beast.modules.api.ApiService
import com.privivio.beast.modules.common.HeaderModel
import com.privivio.beast.modules.common.UriService
import com.privivio.beast.modules.file.FileChooserService
import com.privivio.beast.modules.system.SystemService
import com.privivio.beast.modules.user.UserService
import com.privivio.beast.ui.BasePresenter
import com.privivio.beast.ui.main.webview.LocationRequest
import com.privivio.beast.ui.main.webview.WebViewContract
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/** Presenter of the main screen and of its WebView's clients. */
@Singleton
class MainActivityPresenter @Inject constructor(
        api: ApiService,
        @Named("context") context: Context,
        private val uriService: UriService,
        private val systemService: SystemService,
        private val userService: UserService,
        private val headerModel: HeaderModel,
        private val fileChooserService: FileChooserService
) : BasePresenter<MainActivityContract.View>(api, context),
        MainActivityContract.Presenter, WebViewContract.Presenter {

    /**
     * Last page that was not an error page; refresh reloads it.
     */
    private var lastUrl: String? = null
    /**
     * Keeps the profile to one load per session; logout resets it.
     */
    private var isProfileRequested = false
    /**
     * The one pending location request, answered and cleared by the permission result.
     */
    private var locationRequest: LocationRequest? = null

    override fun onCreate() {
        loadPortalPage(systemService.preferredUrl.toString())
        // Runs after the page load has started, so the page and the header fetch proceed side by
        // side.
        loadSkin()
    }

    /** Loads a portal address in the WebView as [UriService.parse] gives it. */
    private fun loadPortalPage(url: String) = view.loadUrl(uriService.parse(url).toString())

    private fun loadSkin() {
        // The header is loaded before the skin, so HeaderModel.header is set when applySkin passes
        // headerModel to the LayoutProcessor; a failure in either step retries both.
        load(headerModel.load().flatMap { api.fetchData<SkinColors>(api.endpoints.skin) },
                view::applySkin, ::loadSkin)
    }

    private fun loadProfile() {
        // Set before the fetch so later onPageFinished calls don't start another while this one
        // runs; a failure retries through the modal.
        isProfileRequested = true
        load(userService.getUserProfile(),
                { view.showAvatar(userService.buildAvatarUri(it.account)) }, ::loadProfile)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // File-chooser results belong to FileChooserService; every other code goes to the view.
        if (requestCode == RequestCode.FILE_CHOOSER.value) {
            fileChooserService.onActivityResult(resultCode, intent)
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onRefresh() {
        // Does nothing when lastUrl is null or filterReloadLink gives null.
        uriService.filterReloadLink(lastUrl)?.let(::loadPortalPage)
    }

    override fun onSectionSelected(section: HeaderModel.Section) = loadPortalPage(section.uri)

    override fun downloadFile(uri: Uri) {
        view.requestWritePermissions()
        val downloadUri = uriService.createDownloadableUri(uri)
        val filename = uriService.renameForDownload(uriService.getFilename(uri))
        // Same User-Agent as ProvideInterceptor, so the portal sees the download as coming from
        // the app.
        val request = DownloadManager.Request(downloadUri)
                .addRequestHeader("User-Agent", Application.buildUserAgentHeader(context))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        // DownloadManager does not share the WebView's cookie store, so the session cookie is
        // copied in by hand.
        CookieManager.getInstance().getCookie(downloadUri.toString())?.let {
            request.addRequestHeader("Cookie", it)
        }
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        // The page's JavaScript calls this off the main thread, where no toast can be shown.
        AndroidSchedulers.mainThread().scheduleDirect {
            view.showToast(context.getString(R.string.downloading, filename))
        }
    }

    override fun showFullScreenView(frameLayout: FrameLayout) = view.showFullScreenView(frameLayout)

    override fun hideFullScreenView() = view.hideFullScreenView()

    override fun requestLocationPermission(locationRequest: LocationRequest) {
        // A later request replaces an earlier pending one.
        this.locationRequest = locationRequest
        view.requestLocationPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, granted: Boolean) {
        if (requestCode == RequestCode.LOCATION.value) {
            // Codes other than LOCATION are ignored, and the stored request is answered once and
            // then dropped.
            locationRequest?.apply(granted)
            locationRequest = null
        }
    }

    override fun setWebViewProgress(progress: Int) = view.setWebViewProgress(progress)

    override fun onPageStarted(uri: Uri) {
        // Orientation and fullscreen mode are set from the address as each page starts.
        view.setOrientation(uriService.isHorizontal(uri))
        view.setFullScreenMode(uriService.isFullscreen(uri))
        // On logout, clearing cookies ends the session and resetting the flag lets the next
        // signed-in page load the new user's profile.
        if (uriService.isPlatformLogout(uri)) {
            Application.clearCookies()
            isProfileRequested = false
        }
    }

    override fun onPageFinished(uri: Uri) {
        // Error pages are skipped so that a refresh reloads the last page that worked.
        if (!uriService.isErrorPage(uri)) lastUrl = uri.toString()
        // Login and password-recovery pages are excluded because no user is signed in there.
        if (!isProfileRequested && !uriService.isLoginPage(uri) && !uriService.isForgotPasswordPage(uri)) {
            loadProfile()
        }
    }

    /**
     * The modal's retry reloads lastUrl through onRefresh.
     */
    override fun onReceivedError() = view.showModalConnectionError(::onRefresh)
}
