/*
 * Wraps a geolocation callback with the page address that asked.
 */
package com.privivio.beast.ui.main.webview

import android.net.Uri
import android.webkit.GeolocationPermissions

/** A page's request for the location, answered once the user has chosen. */
class LocationRequest(val uri: Uri, private val callback: GeolocationPermissions.Callback) {

    fun apply(allow: Boolean) {
        callback.invoke("${uri.scheme}://${uri.authority}", allow, false)
    }
}
