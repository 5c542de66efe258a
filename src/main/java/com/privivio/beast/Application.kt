package com.privivio.beast

import android.content.Context
import android.content.pm.PackageManager
import android.support.multidex.MultiDexApplication
import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Custom Application class that uses an [ApplicationComponent] to provide dependencies to inject.
 */
open class Application : MultiDexApplication() {

    companion object {

        /**
         * Application component to inject dependencies.
         */
        lateinit var applicationComponent: ApplicationComponent

        /**
         * Build User-Agent header value to be attached to outgoing requests
         */
        fun buildUserAgentHeader(context: Context): String =
                String.format("Sample Portal/%s", getAppVersion(context))

        /**
         * Get version name of the application
         */
        @JvmStatic
        fun getAppVersion(context: Context): String {
            // Falls back to "Unknown" when the package lookup fails, so the User-Agent and the
            // appVersion query always get a non-empty value.
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                "Unknown"
            }

        }

        fun acceptThirdPartyCookies(webView: WebView) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }

        fun clearCookies() {
            CookieManager.getInstance().apply {
                // Passing null means no callback, so removal finishes asynchronously; flush then
                // writes the cookie store to disk.
                this.removeAllCookies(null)
                this.flush()
                this.setAcceptCookie(true)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        /* Initialize injected component */
        applicationComponent = DaggerApplicationComponent
                .builder()
                .applicationModule(getApplicationModule())
                .build()

        // Runs on every process start, after the component is built, so no cookies from an earlier
        // run reach the WebView. Cookie acceptance is also switched back on here.
        clearCookies()
    }

    /**
     * Provides essential application dependencies like [ApplicationModule] for [ApplicationComponent]
     */
    protected open fun getApplicationModule(): ApplicationModule = ApplicationModule(this)
}
