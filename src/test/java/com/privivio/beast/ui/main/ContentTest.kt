/*
 * Drives WebAppInterface.handleContent, the JavaScript bridge the main activity registers on its
 * WebView, and the WebView's file chooser. handleContent takes an address, its path, a MIME type
 * and a force-download flag. Images and videos open their preview activities with the app's
 * queries added, while documents, forced downloads and unknown types go to DownloadManager. The
 * chooser test runs three rounds through the same chrome client. Each round answers the started
 * chooser differently and records what the page's callback receives.
 */
package com.privivio.beast.ui.main

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.VideoView
import com.privivio.beast.PortalTest
import com.privivio.beast.R
import com.privivio.beast.domain.common.RequestCode
import com.privivio.beast.ui.main.webview.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.senab.photoview.PhotoView
import com.privivio.beast.ui.preview.image.Activity as ImageActivity
import com.privivio.beast.ui.preview.video.Activity as VideoActivity

class ContentTest : PortalTest() {

    /**
     * Lazy, so the activity starts only after the portal setup has run.
     */
    private val activity by lazy { startMain() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    /**
     * Looks the bridge up by its registered name on every use.
     */
    private val page get() = shadowOf(webView).getJavascriptInterface(MainActivity.JAVASCRIPT_INTERFACE) as WebAppInterface
    private val application get() = RuntimeEnvironment.getApplication()
    private val queries = "mobileDisplay=true&mobileApp=true&appVersion=1.0.0"

    private fun startedPreview(): Intent = shadowOf(application).nextStartedActivity

    @Test
    fun imagesAreShownInTheImagePreview() {
        page.handleContent("$base/files/sample.png", "/files/sample.png", "image/png", false)
        val intent = startedPreview()
        assertEquals(ImageActivity::class.java.name, intent.component!!.className)
        // The preview address gains the app's queries after the file path.
        assertEquals("$base/files/sample.png?$queries", intent.dataString)
        // The preview activity loads that address from the local server, and awaitDrawable runs
        // Picasso until the image shows.
        val preview = Robolectric.buildActivity(ImageActivity::class.java, intent).setup().get()
        val image = preview.findViewById<PhotoView>(R.id.previewImage)
        awaitDrawable(image)
        assertNotNull(image.drawable)
    }

    @Test
    fun videosArePlayedInTheVideoPreview() {
        page.handleContent("$base/files/clip.mp4", "/files/clip.mp4", "video/mp4", false)
        val intent = startedPreview()
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        val preview = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        assertEquals("$base/files/clip.mp4?$queries",
                shadowOf(preview.findViewById<VideoView>(R.id.previewVideo)).videoURIString)
    }

    @Test
    fun documentsAndForcedDownloadsAreSavedUnderTheirNames() {
        // The relative address is resolved on base and keeps id=4 without the app queries. It is
        // saved as report.pdf through renameForDownload.
        page.handleContent("/kpi/printList.php?id=4", "/kpi/printList.php", "application/pdf", false)
        // The force flag sends even an image to DownloadManager instead of the preview.
        page.handleContent("/files/sample.png", "/files/sample.png", "image/png", true)
        // An unrecognised type is still enqueued, as the third request, and announced by a toast
        // with its file name.
        page.handleContent("/files/a.bin", "/files/a.bin", "no type", false)
        val downloads = shadowOf(application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The first two enqueued requests carry the ids 0 and 1.
        val (pdf, image) = (0L..1L).map { shadowOf(downloads.getRequest(it)) }
        assertEquals("$base/kpi/printList.php?id=4", pdf.uri.toString())
        assertEquals("report.pdf", pdf.destination.lastPathSegment)
        assertTrue(pdf.requestHeaders.contains(Pair("User-Agent", "Sample Portal/1.0.0")))
        assertEquals("$base/files/sample.png", image.uri.toString())
        assertEquals("sample.png", image.destination.lastPathSegment)
        assertEquals(3, downloads.requestCount)
        assertEquals("Downloading a.bin", ShadowToast.getTextOfLatestToast())
        // Saving downloads also asks for the storage write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun fileInputsGetThePickedFileThePhotoOrNull() {
        val results = mutableListOf<List<Uri>?>()
        // Minimal chooser parameters: open one file of any type, without capture.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val picked = Uri.parse("content://media/files/1")
        // Three rounds in order: a picked file, OK without data, and a cancel.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(picked),
                Activity.RESULT_OK to null, Activity.RESULT_CANCELED to null)) {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { results.add(it?.toList()) }, params)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RequestCode.FILE_CHOOSER.value, started.requestCode)
            assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
        assertEquals(picked, results[0]!!.single())
        // OK without data yields a Uri under the app's own provider authority, the photo named in
        // the test, rather than the chooser's data.
        assertEquals("com.privivio.beast.files", results[1]!!.single().authority)
        // A cancel passes null to the page's callback.
        assertEquals(null, results[2])
    }
}
