/*
 * Starts the main activity once and prints what it shows rather than asserting anything. It
 * reports the loaded URL, which header sections are active, the header colour and whether the
 * avatar appeared. It does not extend PortalTest, so it talks to whatever portal the app's
 * preferences name. onPageFinished is fired by hand for the first loaded URL, which is what starts
 * the header and profile fetches. The main looper then runs until both header and avatar are
 * present or 15 seconds pass. Under native graphics mode it also draws the window into
 * target/main-screen.png.
 */
package com.privivio.beast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.privivio.beast.ui.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start (src/build/start.sh, not part of the tests): the app against the portal it is set to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        val avatar = activity.findViewById<ImageView>(R.id.avatar)
        val deadline = System.currentTimeMillis() + 15_000
        // Stops as soon as both the header model and the avatar image are present; otherwise it
        // gives up at the deadline and prints whatever state was reached.
        while ((activity.headerModel.header == null || avatar.drawable == null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // One more second of looper time lets pending layout and colour changes settle before
        // reading them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val header = activity.headerModel.header
        val colour = (activity.findViewById<View>(R.id.headerContainer).background as? ColorDrawable)?.color
        println("WebView loaded: $url")
        // The section list prints in brackets with the active one marked, e.g. "sections [[home],
        // search, notifications, help]". The mask with 0xffffff drops the alpha, so opaque
        // 0xffff0000 prints as "#ff0000".
        println("Header: " + (header?.let {
            "sections " + mapOf("home" to it.home, "search" to it.search, "notifications" to it.notifications,
                    "help" to it.help).map { (name, section) -> if (section.isActive()) "[$name]" else name }
        } ?: "not loaded") + ", colour " + (colour?.let { "#%06x".format(it and 0xffffff) } ?: "none"))
        println("Avatar: " + if (avatar.drawable != null) "shown" else "not shown")
        // The window is drawn only in native graphics mode, where drawing produces real pixels.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/main-screen.png")
        }
    }
}
