/*
 * Checks application-level wiring in two parts. First, Application.onCreate must clear WebView
 * cookies, and the started main activity must receive its presenters. Second, the HTTP stack built
 * from ApplicationModule must behave as the portal needs. The second test builds the client by
 * hand in provider order: interceptor, then builder, then client. Its SystemService reads the same
 * default preferences that PortalTest points at the local server. The test then checks the
 * timeouts, the user agent, which hosts get cookies, and how the JSON mapper handles unknown
 * fields, empty strings and dates.
 */
package com.privivio.beast

import android.preference.PreferenceManager
import android.webkit.CookieManager
import com.privivio.beast.domain.user.profile.Account
import com.privivio.beast.modules.system.SystemService
import com.privivio.beast.ui.main.MainActivityPresenter
import java.net.URL
import java.util.Date
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ApplicationTest : PortalTest() {

    private val application get() = RuntimeEnvironment.getApplication() as Application

    @Test
    fun startBuildsTheComponentClearsCookiesAndInjectsTheMainScreen() {
        // A cookie set before onCreate is gone afterwards, so onCreate empties the CookieManager.
        CookieManager.getInstance().setCookie(base, "session=old")
        application.onCreate()
        assertNull(CookieManager.getInstance().getCookie(base))
        val activity = startMain()
        assertTrue(activity.presenter is MainActivityPresenter)
        // Both fields hold the very same object, so one MainActivityPresenter serves as the screen
        // presenter and as the WebView presenter.
        assertTrue(activity.webViewPresenter === activity.presenter)
    }

    @Test
    fun httpStackSendsUserAgentAndPortalCookiesAndMapsJson() {
        val module = ApplicationModule(application)
        val systemService = SystemService(PreferenceManager.getDefaultSharedPreferences(application), application)
        // The interceptor receives SystemService through a lambda rather than a value. That is why
        // changing preferredUrl further down takes effect on the next call without rebuilding the
        // client.
        val client = module.provideOkHttpClient(
                module.provideOkHttpClientBuilder(module.provideInterceptor({ systemService }, application)))
        // All three timeouts are 120000 ms, that is two minutes each.
        assertEquals(listOf(120_000, 120_000, 120_000),
                listOf(client.connectTimeoutMillis(), client.readTimeoutMillis(), client.writeTimeoutMillis()))

        CookieManager.getInstance().setCookie(base, "session=abc")
        client.newCall(Request.Builder().url("$base/index.html").build()).execute().close()
        val request = server.takeRequest()
        assertEquals("Sample Portal/1.0.0", request.getHeader("User-Agent"))
        assertEquals("session=abc", request.getHeader("Cookie"))
        // Once the preferred URL names another host, requests to the local server carry no Cookie
        // header. WebView cookies are only attached for the configured portal.
        systemService.preferredUrl = URL("https://portal.example.org/")
        client.newCall(Request.Builder().url("$base/index.html").build()).execute().close()
        assertNull(server.takeRequest().getHeader("Cookie"))

        val mapper = module.provideObjectMapper()
        // The unknown field is skipped instead of failing the read. An empty JSON string maps to a
        // null Account.
        assertEquals(Account("/a.png"), mapper.readValue("""{"avatar": "/a.png", "unknown": 1}""", Account::class.java))
        assertNull(mapper.readValue("\"\"", Account::class.java))
        // Date(0), the epoch, is written as ISO text with milliseconds and an explicit +00:00
        // offset, not as a number.
        assertEquals("\"1970-01-01T00:00:00.000+00:00\"", mapper.writeValueAsString(Date(0)))
    }
}
