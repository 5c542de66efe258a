/*
 * Hosts the portal page and the skinned toolbar. onCreate injects members, attaches itself to the
 * presenter and wires the WebView before asking the presenter to load. The view methods render
 * what the presenter decides, from menu sections and back navigation to permissions, progress,
 * avatar and fullscreen video. Most state lives in singletons (HeaderModel, FileChooserService,
 * the presenter), which this activity only reads or forwards to.
 */
package com.privivio.beast.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.pkmmte.view.CircularImageView
import com.privivio.beast.Application
import com.privivio.beast.R
import com.privivio.beast.domain.branding.SkinColors
import com.privivio.beast.domain.common.RequestCode
import com.privivio.beast.modules.common.ExternalBrowserService
import com.privivio.beast.modules.common.HeaderModel
import com.privivio.beast.modules.common.MediaTypeService
import com.privivio.beast.modules.common.UriService
import com.privivio.beast.modules.common.tasks.ui.WhiteBackgroundTransformation
import com.privivio.beast.modules.file.FileChooserService
import com.privivio.beast.ui.BaseActivity
import com.privivio.beast.ui.header.LayoutProcessor
import com.privivio.beast.ui.main.webview.FullscreenViewComponent
import com.privivio.beast.ui.main.webview.WebAppInterface
import com.privivio.beast.ui.main.webview.WebChromeClient
import com.privivio.beast.ui.main.webview.WebViewClient
import com.privivio.beast.ui.main.webview.WebViewContract
import com.squareup.picasso.Picasso
import javax.inject.Inject

/** The portal in a WebView under the skinned header. */
class MainActivity : BaseActivity<MainActivityContract.Presenter>(), MainActivityContract.View {

    /**
     * The same presenter also receives the WebViewClient's page events.
     */
    @Inject lateinit var webViewPresenter: WebViewContract.Presenter
    @Inject lateinit var webViewClient: WebViewClient
    @Inject lateinit var uriService: UriService
    @Inject lateinit var mediaTypeService: MediaTypeService
    @Inject lateinit var fileChooserService: FileChooserService
    @Inject lateinit var fullscreenViewComponent: FullscreenViewComponent
    @Inject lateinit var externalBrowserService: ExternalBrowserService
    @Inject lateinit var headerModel: HeaderModel
    @Inject lateinit var picasso: Picasso

    /**
     * Bound in onCreate; using one of these earlier throws because it is lateinit.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView
    private lateinit var fullscreenContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_main)
        // Injection must come before presenter, the services and the clients are touched.
        Application.applicationComponent.inject(this)
        // Attached before presenter.onCreate, which immediately calls view.loadUrl.
        presenter.setView(this)
        toolbar = findViewById(R.id.toolbar)
        // The menu is inflated into the toolbar rather than an action bar, so clicks are routed by
        // hand on the next line.
        toolbar.inflateMenu(R.menu.main)
        toolbar.setOnMenuItemClickListener(::onOptionsItemSelected)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)
        webView = findViewById(R.id.webView)
        // The portal and the WebAppInterface bridge both need JavaScript.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = webViewClient
        // WebChromeClient handles file inputs, progress, fullscreen video and new windows through
        // the services passed in.
        webView.webChromeClient = WebChromeClient(fileChooserService, uriService, presenter,
                webViewPresenter, fullscreenViewComponent, externalBrowserService, this)
        // The page reaches this bridge as window.Android, the name in JAVASCRIPT_INTERFACE.
        webView.addJavascriptInterface(
                WebAppInterface(this, uriService, mediaTypeService, presenter), JAVASCRIPT_INTERFACE)
        Application.acceptThirdPartyCookies(webView)
        // Runs last, once the WebView is fully wired, because it starts the first page load.
        presenter.onCreate()
    }

    /**
     * Returns false while the header is still unloaded, so menu taps do nothing until
     * HeaderModel.load succeeds.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val header = headerModel.header ?: return false
        presenter.onSectionSelected(when (item.itemId) {
            R.id.menuHome -> header.home
            R.id.menuSearch -> header.search
            R.id.menuNotificationList -> header.notifications
            R.id.menuHelp -> header.help
            else -> return super.onOptionsItemSelected(item)
        })
        return true
    }

    @Deprecated("Back goes back in the WebView's history first")
    override fun onBackPressed() {
        // Back first walks the WebView's history; only on the first page does it fall through to
        // goBack.
        if (webView.canGoBack()) webView.goBack() else goBack()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant is read, since each request here asks for a single permission; an
        // empty result from a cancelled dialog counts as denied.
        presenter.onRequestPermissionsResult(requestCode,
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun applySkin(skinColors: SkinColors) {
        // A new processor is built for each skin, and the views and header it needs are handed
        // over before process() runs.
        LayoutProcessor(this, toolbar, skinColors).apply {
            setHeaderContainerView(findViewById(R.id.headerContainer))
            setProgressBar(findViewById(R.id.progressBar))
            setImpersonation(findViewById(R.id.impersonationBar))
            setAvatarView(findViewById(R.id.avatar))
            setHeaderModel(headerModel)
        }.process()
    }

    /**
     * The presenter passes addresses already parsed by UriService.
     */
    override fun loadUrl(url: String) = webView.loadUrl(url)

    /**
     * Uses the LOCATION code so that the presenter's onRequestPermissionsResult answers the stored
     * LocationRequest.
     */
    override fun requestLocationPermission() = ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RequestCode.LOCATION.value)

    override fun setWebViewProgress(progress: Int) {
        // Looked up on each call, since the progress bar is not kept in a field.
        findViewById<ProgressBar>(R.id.progressBar).progress = progress
    }

    /**
     * Picasso loads in the background and sets the image when it arrives; the transformation runs
     * on the bitmap before display.
     */
    override fun showAvatar(uri: Uri) = picasso.load(uri)
            .transform(WhiteBackgroundTransformation())
            .into(findViewById<CircularImageView>(R.id.avatar))

    override fun showFullScreenView(frameLayout: FrameLayout) {
        // The container holds the frame from FullscreenViewComponent above the page until
        // hideFullScreenView.
        fullscreenContainer.addView(frameLayout)
        fullscreenContainer.visibility = View.VISIBLE
    }

    override fun hideFullScreenView() {
        // Removing the views lets the next fullscreen frame start from an empty container.
        fullscreenContainer.removeAllViews()
        fullscreenContainer.visibility = View.GONE
    }

    companion object {
        /** The name under which the page's JavaScript reaches [WebAppInterface]. */
        const val JAVASCRIPT_INTERFACE = "Android"
    }
}
