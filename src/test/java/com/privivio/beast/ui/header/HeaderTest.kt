/*
 * Checks the header built from the portal's skin and header answers, the avatar, and the settings
 * check made at start with its dialogs. assertSkin compares each coloured view, the status bar,
 * and the tint of the hamburger and four menu icons with a skin map. Only the active section's
 * icon carries buttonOutlineColor. Answers are stored before startMain because the activity
 * fetches while starting. retry then clicks the newest alert's positive button and idles the main
 * looper so the refetch and its outcome run.
 */
package com.privivio.beast.ui.header

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
import com.pkmmte.view.CircularImageView
import com.privivio.beast.PortalTest
import com.privivio.beast.R
import com.privivio.beast.ui.main.MainActivity
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class HeaderTest : PortalTest() {

    private val settings = "/api/app/settings"
    /**
     * A getter, so each use reads the newest alert rather than one captured earlier.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun retry() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun assertSkin(activity: MainActivity, colors: Map<String, String>, activeItem: Int) {
        fun color(name: String) = Color.parseColor(colors.getValue(name))
        fun background(id: Int) = (activity.findViewById<View>(id).background as ColorDrawable).color
        // Accepts an ImageView or a Drawable and expects a PorterDuffColorFilter on it; any other
        // filter type fails the cast.
        fun filter(drawable: Any?) = ((drawable as? ImageView)?.colorFilter ?: (drawable as android.graphics.drawable.Drawable).colorFilter) as PorterDuffColorFilter
        assertEquals(color("headerBackgroundColor"), background(R.id.headerContainer))
        assertEquals(color("tintedHeaderBackgroundColor"), background(R.id.impersonationBar))
        assertEquals(color("footerBackgroundColor"), background(R.id.footer))
        assertEquals(color("primaryColor"), background(R.id.toolbar))
        assertEquals(color("statusBarColor"), activity.window.statusBarColor)
        assertEquals(color("buttonOutlineColor"), activity.findViewById<TextView>(R.id.impersonationBar).currentTextColor)
        assertEquals(color("buttonOutlineColor"), filter(activity.findViewById<ImageView>(R.id.hamburgerInMenu)).color)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        for (item in listOf(R.id.menuHome, R.id.menuSearch, R.id.menuNotificationList, R.id.menuHelp)) {
            val expected = if (item == activeItem) "buttonOutlineColor" else "transparentButtonOutlineColor"
            assertEquals(color(expected), filter(menu.findItem(item).icon).color)
        }
    }

    @Test
    fun headerTakesTheSkinAndMarksTheActiveSection() {
        @Suppress("UNCHECKED_CAST")
        val first = ObjectMapper().readValue(File("stubs/portal/api/branding/skin"), Map::class.java) as Map<String, String>
        assertSkin(startMain(), first, R.id.menuHome)

        // Gives every key its own colour so a view reading the wrong key fails. Key i gets
        // 0x132435 * (i + 1), so the first is "#132435" and the second "#26486a".
        val second = first.keys.withIndex().associate { (i, name) -> name to "#%06x".format(0x132435 * (i + 1)) }
        answer("/api/branding/skin", ObjectMapper().writeValueAsString(second))
        // Builds header JSON in which only help is active, e.g. "home": {"uri": "/home", "active":
        // false}.
        answer("/api/header", listOf("home", "search", "notifications", "help").joinToString(", ", "{", "}") {
            """"$it": {"uri": "/$it", "active": ${it == "help"}}"""
        })
        // A second activity started after the new answers picks them up and marks help instead of
        // home.
        assertSkin(startMain(), second, R.id.menuHelp)
    }

    @Test
    fun avatarShowsTheProfileImageAndAFailedFetchIsRetried() {
        // With the profile failing, finishing the page leaves the avatar empty and brings up the
        // retry dialog used below.
        answers["/api/user/profile"] = MockResponse().setResponseCode(500)
        val activity = startMain()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The cookie is set before the page finishes so the later image request can carry it.
        CookieManager.getInstance().setCookie(base, "session=abc")
        shadowOf(webView).webViewClient.onPageFinished(webView, "$base/index.html")
        val avatar = activity.findViewById<CircularImageView>(R.id.avatar)
        assertNull(avatar.drawable)
        answers.remove("/api/user/profile")
        // With the stored failure removed, the retry fetches the profile from the stub file and
        // then loads its image.
        retry()
        awaitDrawable(avatar)
        assertNotNull(avatar.drawable)
        val image = requests("/admin/genImage.php").single()
        // The image goes through the app's HTTP stack. The app queries come before the image
        // parameters, and the user agent and portal cookie are sent with it.
        assertEquals("/admin/genImage.php?mobileDisplay=true&mobileApp=true&appVersion=1.0.0" +
                "&image=%2Fimages%2Favatar.png&width=108&height=108", image.path)
        assertEquals("Sample Portal/1.0.0", image.getHeader("User-Agent"))
        assertEquals("session=abc", image.getHeader("Cookie"))
    }

    @Test
    fun disabledAppIsBlockedUntilThePortalEnablesIt() {
        answer(settings, """{"enabled": false, "minimumVersion": "1.0", "updateUri": ""}""")
        startMain()
        assertEquals("App disabled", shadowOf(dialog).title)
        assertEquals("The portal has disabled this app for now.", shadowOf(dialog).message)
        answers.remove(settings)
        retry()
        // Only the first dialog was ever shown and it is now closed, so the retry passes once the
        // settings no longer report the app as disabled.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun olderVersionIsAskedToUpdate() {
        // Requires 1.0.1 while the app reports 1.0.0, so the update dialog appears.
        answer(settings, """{"enabled": true, "minimumVersion": "1.0.1", "updateUri": "https://example.org/app"}""")
        val activity = startMain()
        assertEquals("Update needed", shadowOf(dialog).title)
        // Here the positive button opens updateUri with ACTION_VIEW instead of fetching settings
        // again.
        retry()
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://example.org/app", update.dataString)
    }

    @Test
    fun unreachablePortalOffersAReconnectThatAsksAgain() {
        answers[settings] = MockResponse().setResponseCode(503)
        startMain()
        assertEquals("No connection", shadowOf(dialog).title)
        answers.remove(settings)
        retry()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // One settings request at start and one from the reconnect, with the first dialog reused
        // rather than a second shown.
        assertEquals(2, requests(settings).size)
    }
}
