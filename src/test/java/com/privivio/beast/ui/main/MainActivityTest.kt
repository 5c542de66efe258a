/*
 * Exercises the main activity through the WebViewClient and WebChromeClient it installs, calling
 * their callbacks by hand. It reads back lastLoadedUrl, orientation, system UI flags, dialogs,
 * downloads and started intents. It covers link routing, per-page orientation and fullscreen,
 * cookie clearing on logout, the profile fetch after login, one shared connection-error dialog,
 * progress, fullscreen video, geolocation, pop-up windows, menu sections and back navigation. The
 * activity and WebView are lazy so they exist only after PortalTest has started the server and set
 * the preferred URL.
 */
package com.privivio.beast.ui.main

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.VideoView
import com.privivio.beast.PortalTest
import com.privivio.beast.R
import com.privivio.beast.domain.common.RequestCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : PortalTest() {

    private val activity by lazy { startMain() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val application get() = RuntimeEnvironment.getApplication()
    private val lastUrl get() = shadowOf(webView).lastLoadedUrl
    private val queries = "mobileDisplay=true&mobileApp=true&appVersion=1.0.0"

    @Test
    fun startLoadsThePortalStartPage() {
        // The start page is the preferred URL's root plus the three app queries.
        assertEquals("$base/?$queries", lastUrl)
    }

    @Test
    fun linksAreIgnoredDownloadedOpenedOutsideOrLoaded() {
        val start = lastUrl
        // A blocked address and a placeholder file are both swallowed: nothing is loaded and
        // lastUrl stays at the start page.
        client.shouldOverrideUrlLoading(webView, "about:blank")
        client.shouldOverrideUrlLoading(webView, "$base/files/{{name}}")
        assertEquals(start, lastUrl)

        // A spreadsheet link is handed to DownloadManager instead of being loaded.
        client.shouldOverrideUrlLoading(webView, "$base/files/list.xls")
        val downloads = application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)

        // An address on another host leaves the app through ACTION_VIEW.
        client.shouldOverrideUrlLoading(webView, "https://example.org/page")
        val external = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://example.org/page", external.dataString)

        // A relative portal link loads in the WebView with the app queries after its own query.
        client.shouldOverrideUrlLoading(webView, "/courses.php?id=3")
        assertEquals("$base/courses.php?id=3&$queries", lastUrl)
    }

    @Test
    fun pageStartSetsOrientationAndFullscreenAndLogoutClearsCookies() {
        // takeScorm.php locks landscape and hides the status bar. previewScorm.php sets the UI
        // flags back to 0, and index.html unlocks orientation.
        client.onPageStarted(webView, "$base/takeScorm.php", null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.window.decorView.systemUiVisibility)
        client.onPageStarted(webView, "$base/previewScorm.php", null)
        assertEquals(0, activity.window.decorView.systemUiVisibility)
        client.onPageStarted(webView, "$base/index.html", null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        // The first finished page fetches the profile. The logout page clears cookies as it
        // starts, and the next finished page fetches again, giving two fetches. So a logout resets
        // the once-only profile fetch.
        client.onPageFinished(webView, "$base/index.html")
        CookieManager.getInstance().setCookie(base, "session=1")
        client.onPageStarted(webView, "$base/index.html?logout=true", null)
        assertNull(CookieManager.getInstance().getCookie(base))
        client.onPageFinished(webView, "$base/index.html")
        assertEquals(2, requests("/api/user/profile").size)
    }

    @Test
    fun profileIsLoadedOnceAfterAPageThatIsNoLoginPage() {
        // Login and forgot-password pages never trigger the fetch. The first ordinary page does,
        // and later pages do not repeat it.
        client.onPageFinished(webView, "$base/login.php")
        client.onPageFinished(webView, "$base/forgotPassword.php?step=1")
        assertEquals(0, requests("/api/user/profile").size)
        client.onPageFinished(webView, "$base/index.html")
        client.onPageFinished(webView, "$base/courses.php")
        assertEquals(1, requests("/api/user/profile").size)
    }

    @Test
    fun loadErrorsShareOneDialogWhoseRetryReloadsTheLastPage() {
        // The data: error page is finished after a real page, and it must not replace that page as
        // the reload target.
        client.onPageFinished(webView, "$base/courses.php?$queries")
        client.onPageFinished(webView, "data:text/html,error")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(base)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // A dialog is opened first with a retry that throws. Both load errors reuse it, giving one
        // dialog. The click below reloads the last real page without throwing, so the errors
        // replace its retry action.
        activity.showModalConnectionError { throw IllegalStateException() }
        client.onReceivedError(webView, request, error)
        client.onReceivedError(webView, request, error)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("$base/courses.php?$queries", lastUrl)
    }

    @Test
    fun progressIsShownInTheHeader() {
        // The chrome client's progress value is passed unchanged to the header's progress bar.
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun fullscreenVideoIsShownUntilItEnds() {
        val video = VideoView(activity)
        var hidden = 0
        // Completion of the video hides the container and calls the callback once. The later
        // onHideCustomView does not call it again, because the custom view is already gone.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        val container = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)
        shadowOf(video).onCompletionListener.onCompletion(MediaPlayer())
        assertEquals(View.GONE, container.visibility)
        assertEquals(1, hidden)
        chrome.onHideCustomView()
        assertEquals(1, hidden)
    }

    @Test
    fun geolocationIsAskedForTheSameOriginAndRefusedForOthers() {
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers.add(origin to allow) }
        // Another origin is refused at once, without asking for any permission.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", callback)
        assertEquals(listOf("https://example.org" to false), answers)

        // The same origin asks for ACCESS_FINE_LOCATION. The callback is answered only once the
        // permission result arrives under RequestCode.LOCATION.
        chrome.onGeolocationPermissionsShowPrompt(base, callback)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.onRequestPermissionsResult(RequestCode.LOCATION.value,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(base to true, answers[1])
    }

    /**
     * Loads the opener, then asks the chrome client for a window through a WebViewTransport
     * message. The activity puts its pop-up WebView into the transport, and a page is started in
     * that pop-up.
     */
    private fun openWindow(opener: String, url: String) {
        webView.loadUrl(opener)
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, webView.WebViewTransport())
        chrome.onCreateWindow(webView, false, true, message)
        val popup = (message.obj as WebView.WebViewTransport).webView
        shadowOf(popup).webViewClient.onPageStarted(popup, url, null)
    }

    @Test
    fun newWindowsOfScormGoToTheBrowserAndOthersIntoTheWebView() {
        // A pop-up from takeScorm.php goes to the outside browser. A pop-up from index.html is
        // loaded in the main WebView instead.
        openWindow("$base/takeScorm.php", "https://example.org/course")
        assertEquals("https://example.org/course", shadowOf(application).nextStartedActivity.dataString)
        openWindow("$base/index.html", "$base/news.php")
        assertEquals("$base/news.php", lastUrl)
    }

    @Test
    fun menuItemsLoadTheirHeaderSection() {
        activity.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).menu
                .performIdentifierAction(R.id.menuSearch, 0)
        // The search item loads index.html with section=search, followed by the app queries.
        assertEquals("$base/index.html?section=search&$queries", lastUrl)
    }

    @Test
    fun backGoesBackInTheWebViewBeforeLeaving() {
        // While the WebView can go back, back goes back in it and the activity stays open. Once it
        // cannot, back finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
