/*
 * Base class for the Robolectric tests. Each test gets a fresh MockWebServer whose dispatcher is
 * the test itself. It returns the response a test stored in answers for a path, or else the
 * matching file under stubs/portal, or a 404. startPortal runs before any activity is built. It
 * starts the server and makes RxJava's io and main-thread schedulers run work inline on the
 * calling thread. It also writes the server root as the preferredUrl preference the app reads.
 * stopPortal shuts the server down and resets the scheduler hooks so they do not leak into later
 * tests.
 */
package com.privivio.beast

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.ImageView
import com.privivio.beast.ui.main.MainActivity
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app against the stand-in portal's files (stubs/portal, served as stubs/portal.py does)
 * with the answers that a test sets; background work runs at once.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest : Dispatcher() {

    val server = MockWebServer()
    val answers = mutableMapOf<String, MockResponse>()
    val base: String get() = server.url("/").toString().trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        // A stored answer matches the exact encoded path whatever the query, and it takes
        // precedence over files.
        answers[url.encodedPath()]?.let { return it }
        // For the image endpoint, the served file is the one named by the decoded image parameter.
        // So "/admin/genImage.php?image=%2Fimages%2Favatar.png" serves
        // stubs/portal/images/avatar.png.
        val path = if (url.encodedPath() == "/admin/genImage.php") url.queryParameter("image") else url.encodedPath()
        val file = File("stubs/portal$path")
        return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(404)
    }

    fun answer(path: String, json: String) = answers.put(path, MockResponse().setBody(json))

    /**
     * takeRequest with a zero timeout returns null once nothing is queued, which ends the
     * sequence. Requests are consumed, so a second call sees only requests made after the first.
     */
    fun requests(path: String) = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
            .filter { it.requestUrl.encodedPath() == path }.toList()

    @Before
    fun startPortal() {
        server.setDispatcher(this)
        server.start()
        // Trampoline runs each scheduled task on the calling thread, so app requests and their
        // results finish before the call that started them returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferredUrl", "$base/").commit()
    }

    @After
    fun stopPortal() {
        server.shutdown()
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets Picasso's threads and the main looper run until the view shows an image. */
    fun awaitDrawable(view: ImageView) {
        // Gives up after ten seconds without failing; the caller asserts on the drawable
        // afterwards.
        val deadline = System.currentTimeMillis() + 10_000
        while (view.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
