/*
 * Rewrites each outgoing OkHttp request before passing it down the chain. It always sets the
 * User-Agent. It copies the WebView's cookie string only when the request's authority matches the
 * portal address that SystemService holds. The SystemService is resolved lazily on the first
 * request.
 */
package com.privivio.beast

import android.content.Context
import android.webkit.CookieManager
import com.privivio.beast.modules.system.SystemService
import dagger.Lazy
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the User-Agent to every request and, to the portal, the WebView's cookies, so API calls
 * and image loads share the signed-in session.
 */
class ProvideInterceptor(
        private val systemService: Lazy<SystemService>,
        private val context: Context
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any User-Agent the request already carried rather than adding a second
        // one.
        val builder = request.newBuilder()
                .header("User-Agent", Application.buildUserAgentHeader(context))
        // Compares the authority (host and port) of the request with the portal's, so requests to
        // other hosts never receive the portal's cookies.
        if (request.url().url().authority == systemService.get().preferredUrl?.authority) {
            // getCookie gives null when the WebView holds no cookies for this address; then no
            // Cookie header is set.
            CookieManager.getInstance().getCookie(request.url().toString())?.let {
                builder.header("Cookie", it)
            }
        }
        return chain.proceed(builder.build())
    }
}
