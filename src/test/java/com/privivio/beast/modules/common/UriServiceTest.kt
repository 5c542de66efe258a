/*
 * Pins the rules of the UriService held by the main activity. It covers how portal addresses gain
 * or lose the app's three queries, how reload links and download names are chosen, and how
 * addresses are sorted into downloadable, blocked, bogus and page kinds. assertAll runs one
 * predicate over several paths and puts the failing path into the assertion message. uri makes
 * colon-free paths absolute on base and parses anything with a scheme as it stands.
 */
package com.privivio.beast.modules.common

import android.net.Uri
import android.preference.PreferenceManager
import com.privivio.beast.PortalTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UriServiceTest : PortalTest() {

    /**
     * Lazy, so the activity is built only after startPortal has set the preferred URL.
     */
    private val service by lazy { startMain().uriService }
    /**
     * The three queries the app appends, in this order.
     */
    private val queries = "mobileDisplay=true&mobileApp=true&appVersion=1.0.0"

    private fun uri(path: String) = Uri.parse(if (path.contains(':')) path else base + path)

    private fun assertAll(rule: (Uri) -> Boolean, expected: Boolean, vararg paths: String) =
            paths.forEach { assertEquals(it, expected, rule(uri(it))) }

    @Test
    fun addressesGetOrLoseTheAppQueries() {
        // A relative path gets base in front and the queries after its own query. So "/a.php?id=1"
        // becomes "$base/a.php?id=1&mobileDisplay=true&mobileApp=true&appVersion=1.0.0".
        assertEquals("$base/a.php?id=1&$queries", service.parse("/a.php?id=1").toString())
        // An existing mobileApp=false is dropped and replaced by the app's queries, not
        // duplicated.
        assertEquals("$base/a.php?$queries", service.parse("$base/a.php?mobileApp=false").toString())
        // Addresses on other hosts come back unchanged, without the queries.
        assertEquals("https://example.org/a?b=1", service.parse("https://example.org/a?b=1").toString())
        // createDownloadableUri strips the app's queries but keeps the page's own, leaving id=1.
        assertEquals("$base/f.php?id=1", service.createDownloadableUri(uri("/f.php?$queries&id=1")).toString())
        // The preference is read on each parse, so turning desktopMode on makes the next address
        // carry mobileDisplay=false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("desktopMode", true).commit()
        assertEquals("mobileDisplay=false", service.parse("/a.php").query!!.substringBefore('&'))
    }

    @Test
    fun reloadLinksAndDownloadNames() {
        assertEquals("$base/a.php", service.filterReloadLink("$base/a.php"))
        // A null link, an API address and about:blank all fall back to "/index.html" as the reload
        // target.
        listOf(null, "$base/api/x", "about:blank").forEach { assertEquals("/index.html", service.filterReloadLink(it)) }
        assertEquals("printList.php", service.getFilename(uri("/kpi/printList.php?x=1")))
        // "/" has no last segment, so the file name is empty.
        assertEquals("", service.getFilename(uri("/")))
        // Known export scripts get fixed names: printList.php becomes report.pdf, and both
        // export.php and generateExcel.php become stats.xls. Any other name is kept as is.
        assertEquals(listOf("report.pdf", "stats.xls", "stats.xls", "stats.csv", "stats.pdf", "a.doc"),
                listOf("printList.php", "export.php", "generateExcel.php", "generateCSV.php", "generatePDF.php", "a.doc")
                        .map(service::renameForDownload))
    }

    @Test
    fun downloadableBlockedAndBogusAddresses() {
        // The pairs show that position and query matter. "/go/x" is downloadable but "/x/go" is
        // not. "/download.php?a=1" is but "?b=1" is not. "/files/download/a.zip?preview" is but
        // "/files/download/preview" is not.
        assertAll(service::isDownloadable, true, "/f/a.docx", "/x/download/a", "/documents/files/12/process",
                "/documents/files/download/3", "/kpi/printUsers.php", "/api/export.php", "/download.php?a=1", "/go/x",
                "/stats/generateCSV.php", "/files/download/a.zip?preview")
        assertAll(service::isDownloadable, false, "/index.html", "/files/download/preview", "/download.php?b=1",
                "/documents/12/process", "/x/go", "/kpi/list.php")
        assertTrue(service.isBlocked(uri("about:blank")))
        // An unfilled placeholder and an extensionless name under /files count as bogus;
        // "/files/a.pdf" does not.
        assertAll(service::isBogusFile, true, "/files/{{name}}", "/files/name")
        assertAll(service::isBogusFile, false, "/files/a.pdf", "/x/download", "/go/x", "/")
    }

    @Test
    fun pageKinds() {
        assertAll(service::isErrorPage, true, "data:text/html,oops")
        assertAll(service::isErrorPage, false, "/data.html")
        assertAll(service::isLoginPage, true, "/login.php", "/loginNext.php?step=2")
        assertAll(service::isLoginPage, false, "/index.html", "mailto:a@b.c")
        assertAll(service::isForgotPasswordPage, true, "/forgotPassword.php")
        // Only logout=true or a login page carrying the failed-login message counts as a logout;
        // "logout=1" and other messages do not.
        assertAll(service::isPlatformLogout, true, "/?logout=true", "/login.php?msg=Incorrect+username+or+password")
        assertAll(service::isPlatformLogout, false, "/?logout=1", "mailto:a@b.c", "/login.php?msg=Welcome")
        // takeScorm.php is horizontal here yet not fullscreen below, so the two predicates are
        // independent.
        assertAll(service::isHorizontal, true, "/viewHtmlTraining.php", "/takeScorm.php")
        assertAll(service::isFullscreen, true, "/index.html", "/previewScorm.php")
        assertAll(service::isFullscreen, false, "/takeScorm.php", "/learningModule.php")
        // The match is on how the path ends: "/x/previewScorm.php" allows a new window,
        // "/previewScorm.php/x" does not.
        assertAll(service::shouldAllowNewWindow, true, "/x/previewScorm.php", "/takeScorm.php")
        assertAll(service::shouldAllowNewWindow, false, "/previewScorm.php/x", "/index.html")
        assertFalse(service.isSameOrigin(uri("https://example.org/")))
        // A relative Uri has no host and still counts as same origin.
        assertTrue(service.isSameOrigin(Uri.parse("/relative")))
    }
}
