package com.privivio.beast.modules.common

import android.content.Context
import android.net.Uri
import com.privivio.beast.Application
import com.privivio.beast.R
import com.privivio.beast.modules.system.SystemService
import javax.inject.Named
import javax.inject.Inject
import org.apache.commons.io.FilenameUtils

/**
 * Checks the format and validity of the URIs passed in, and reveals basic information about them.
 */
class UriService @Inject constructor(
        @Named("context") private val context: Context,
        private val systemService: SystemService,
        private val headerModel: HeaderModel
) {

    /**
     * Add queries required by app to the URL
     */
    private fun addAppQueries(uriBuilder: Uri.Builder): Uri.Builder {
        // Throws if desktop mode is unset. mobileDisplay is its inverse: desktop mode false gives
        // mobileDisplay=true.
        val isDesktopModeEnabled = systemService.isDesktopMode!!
        return uriBuilder
                .appendQueryParameter("mobileDisplay", (!isDesktopModeEnabled).toString())
                .appendQueryParameter("mobileApp", true.toString())
                .appendQueryParameter("appVersion", Application.getAppVersion(context))
    }

    /**
     * Determines if URI is redirect external link
     */
    private fun isExternalLink(uri: Uri): Boolean {
        // For example, /go/... is an external link, while /x/go is not.
        val segments = uri.pathSegments
        return segments.isNotEmpty() && segments[0] == "go"
    }

    /**
     * Remove queries required by app from the URL
     */
    private fun removeAppQueries(uriBuilder: Uri.Builder): Uri.Builder {
        val oldUri = uriBuilder.build()
        // Copied into a mutable set because queryParameterNames is read-only.
        val queryParameterNames = HashSet(oldUri.queryParameterNames)
        queryParameterNames.removeAll(APP_QUERIES)
        uriBuilder.clearQuery()
        // Each kept key is re-added with getQueryParameter, so a repeated key keeps only its first
        // value. Order follows the HashSet.
        for (queryParameterName in queryParameterNames) {
            uriBuilder.appendQueryParameter(queryParameterName,
                    oldUri.getQueryParameter(queryParameterName))
        }
        return uriBuilder
    }

    /**
     * Construct the download link to be used with DownloadManager
     */
    fun createDownloadableUri(uri: Uri): Uri {
        val uriBuilder = uri.buildUpon()
        return removeAppQueries(uriBuilder).build()
    }

    /**
     * Returns default dashboard uri when URI is unrecoverable
     */
    fun filterReloadLink(url: String?): String? {
        return if (url == null || contains(url, UNRECOVERABLE_FAILURE_IN_URI)) {
            headerModel.dashboardUri
        } else {
            url
        }
    }

    /**
     * Get filename of the URI
     */
    fun getFilename(uri: Uri): String {
        val segments = uri.pathSegments
        return if (segments.isEmpty()) "" else segments[segments.size - 1]
    }

    /**
     * Check if url is of a page of about:blank scenario
     */
    fun isBlocked(uri: Uri): Boolean {
        return BLANK_PAGE_URI == uri.toString()
    }

    /**
     * Check if url is of a bogus filenames or starting with {{
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isBogusFile(uri: Uri): Boolean {
        val filename = getFilename(uri)
        return filename.startsWith("{{") || filename.isNotEmpty() && !filename.contains(".")
                && !isExternalLink(uri)
                && filename != DownloadMode.DOWNLOAD.value
                && filename != DownloadMode.VIEW.value
                && filename != DownloadMode.PREVIEW.value
    }

    /**
     * Checks binary format of file with appropriate extension
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isDownloadable(uri: Uri): Boolean {
        val segments = uri.pathSegments
        val filename = getFilename(uri)

        val hasDownloadExtension =
                DOWNLOADABLE_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(uri.path))
        // Path: will be downloaded always
        val isInDownloadPath = segments.contains("download")
        // Path: and filename: must both be specific pattern
        val isInFilesAndContainsDownloadOrProcess = segments.contains("documents") &&
                segments.contains("files") &&
                (segments.contains(DownloadMode.DOWNLOAD.value) ||
                        segments.contains(DownloadMode.VIEW.value))
        // Path: and filename: must both be specific preview
        val isPreview = filename == DownloadMode.PREVIEW.value
        // File: and path: must both be specific to API/stats scripts pattern
        val isStatsOrPrintOrReportScriptInDocumentRoot = (filename.endsWith(".php") ||
                segments.contains("kpi") || segments.contains("api")) &&
                (filename.startsWith("print") || DOWNLOADABLE_FILENAMES.contains(filename))
        // Only counts when the query has a parameter named "a"; its value is not checked.
        val isDirectDownloadScript =
                filename == "download.php" && uri.queryParameterNames.contains("a")
        // The extension check wins over everything else. The preview name only cancels the
        // path-based rule. For example, .../files/download/preview is not downloadable unless
        // another rule matches.
        if (hasDownloadExtension) return true
        if ((isInDownloadPath || isInFilesAndContainsDownloadOrProcess) && !isPreview) return true
        if (isStatsOrPrintOrReportScriptInDocumentRoot) return true
        if (isDirectDownloadScript) return true
        if (isExternalLink(uri)) return true
        return false
    }

    /**
     * Check if url is of an error page
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isErrorPage(uri: Uri): Boolean {
        val url = uri.toString()
        // Error pages are loaded as HTML data URIs, so the prefix identifies them.
        return url.startsWith("data:text/html")
    }

    /**
     * Check if url is of a "forgot password" page
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isForgotPasswordPage(uri: Uri): Boolean {
        val path = uri.path
        return path != null && path.startsWith(context.getString(R.string.login_forgotPassword_uri))
    }

    /**
     * Check if url is of a page that can be on fullscreen.
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isFullscreen(uri: Uri): Boolean {
        // Pages that aren't horizontal are always fullscreen. Horizontal ones are fullscreen only
        // when the path contains previewScorm. For example, /takeScorm is not fullscreen.
        return !isHorizontal(uri) || contains(uri.path, FULLSCREEN_MODE_PATH)
    }

    /**
     * Check if url is of a page that can be on horizontal orientation.
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isHorizontal(uri: Uri): Boolean {
        return contains(uri.path, HORIZONTAL_IN_PATH)
    }

    /**
     * Check if url is of a page of login page
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isLoginPage(uri: Uri): Boolean {
        val path = uri.path
        return path != null && (path.startsWith(context.getString(R.string.login_uri)) ||
                path.startsWith(context.getString(R.string.login_next_uri)))
    }

    /**
     * Check if url was generated by the platform login
     *
     * @param uri The URI to check.
     * @return True when it is.
     */
    fun isPlatformLogout(uri: Uri): Boolean {
        // The isHierarchical check comes first because getQueryParameter throws
        // UnsupportedOperationException on opaque URIs such as mailto: links.
        return uri.isHierarchical &&
                (
                        /* Logout flag in the query */
                        true.toString() == uri.getQueryParameter("logout") ||
                                /* Login failure message in the query */
                                context.getString(R.string.constant_msg_incorect_username_or_password)
                                        == uri.getQueryParameter("msg"))
    }

    /**
     * Checks if the resolved uri has same origin as preferredUrl
     */
    fun isSameOrigin(uri: Uri): Boolean {
        // Relative URIs count as same origin because parse resolves them against the preferred
        // host. preferredUrl must be set, or this throws.
        if (uri.isAbsolute) {
            val preferredUrl = systemService.preferredUrl!!
            return preferredUrl.authority == uri.authority
        }
        return true
    }

    /**
     * Construct a standard Uri from a URL string, correctly encoding
     */
    fun parse(url: String): Uri {
        // Only same-origin URIs are rewritten. Relative ones get the preferred scheme and host.
        // Absolute URIs on other hosts are returned unchanged.
        var uri = Uri.parse(url)
        if (isSameOrigin(uri)) {
            val uriBuilder = uri.buildUpon()
            if (!uri.isAbsolute) {
                val preferredUrl = systemService.preferredUrl!!
                uriBuilder
                        .scheme(preferredUrl.protocol)
                        .encodedAuthority(preferredUrl.authority)
            }
            // Old app queries are stripped before appending, so parsing an already parsed URL
            // doesn't repeat the keys.
            uri = addAppQueries(removeAppQueries(uriBuilder)).build()
        }
        return uri
    }

    /**
     * Rename filename for Android download service
     */
    fun renameForDownload(originalFilename: String): String {
        // A "print" prefix takes precedence over the name table. For example, printList.php
        // becomes report.pdf.
        return if (originalFilename.startsWith("print")) {
            "report.pdf"
        } else {
            when (originalFilename) {
                "export.php", "generateExcel.php" -> "stats.xls"
                "generateCSV.php" -> "stats.csv"
                "generatePDF.php" -> "stats.pdf"
                else -> originalFilename
            }
        }
    }

    fun shouldAllowNewWindow(uri: Uri): Boolean {
        return NEW_WINDOW_ORIGIN_ALLOWED_FILENAMES.contains(getFilename(uri))
    }

    companion object {

        const val BLANK_PAGE_URI = "about:blank"

        /**
         * True when any needle occurs as a substring of the haystack. A null haystack gives false.
         * Every needle is checked even after a match.
         */
        private fun contains(haystack: String?, needles: Set<String>): Boolean {
            return haystack?.let {
                needles.map { haystack.contains(it) }.fold(false, { result, matched -> result || matched })
            } ?: false
        }

        /**
         * Names here should match the cases in renameForDownload.
         */
        private val DOWNLOADABLE_FILENAMES = setOf(
                "generateCSV.php",
                "generateExcel.php",
                "generatePDF.php",
                "export.php"
        )

        private val DOWNLOADABLE_FILE_EXTENSIONS = setOf(
                "3gp",
                "7z",
                "ai",
                "avi",
                "bmp",
                "bz2",
                "csv",
                "doc",
                "docx",
                "eml",
                "eps",
                "fla",
                "flv",
                "gz",
                "ind",
                "log",
                "mov",
                "mpeg",
                "mpg",
                "mpp",
                "mpxj",
                "odb",
                "odf",
                "odg",
                "odp",
                "ods",
                "odt",
                "pps",
                "ppsx",
                "ppt",
                "pptx",
                "prj",
                "psd",
                "pub",
                "qzip",
                "rar",
                "rtf",
                "sit",
                "sitx",
                "swf",
                "sxc",
                "sxw",
                "tar",
                "tif",
                "tiff",
                "txt",
                "vcf",
                "wav",
                "wma",
                "wmv",
                "xls",
                "xlsm",
                "xlsx",
                "xlx",
                "xz",
                "zip"
        )

        private val HORIZONTAL_IN_PATH = setOf(
                "processHtmlTraining",
                "viewHtmlTraining",
                "viewHtmlActiv",
                "previewActiv",
                "learningModule",
                "previewScorm",
                "takeScorm"
        )

        private val NEW_WINDOW_ORIGIN_ALLOWED_FILENAMES = setOf(
                "previewScorm.php",
                "takeScorm.php"
        )

        private val FULLSCREEN_MODE_PATH = setOf(
                "previewScorm"
        )

        /**
         * Must list exactly the names appended in addAppQueries, or stale values survive
         * removeAppQueries.
         */
        private val APP_QUERIES = setOf(
                "mobileDisplay",
                "mobileApp",
                "appVersion"
        )

        /**
         * Matched as substrings anywhere in the URL, so "/api/" matches at any depth.
         */
        private val UNRECOVERABLE_FAILURE_IN_URI = setOf(
                "/res/",
                "/content/",
                "/download/",
                "/api/",
                "blank.php",
                BLANK_PAGE_URI
        )
    }
}
