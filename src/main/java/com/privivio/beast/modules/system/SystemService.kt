/*
 * Reads and writes the portal address and desktop flag in SharedPreferences. preferredUrl falls
 * back to the portal_uri string resource when nothing is stored. It parses the stored text with
 * java.net.URL, which throws MalformedURLException on unreadable text. Writing null passes null to
 * putString, which removes the key, so later reads return the resource default again.
 */
package com.privivio.beast.modules.system

import android.content.Context
import android.content.SharedPreferences
import com.privivio.beast.R
import java.net.URL
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/** The app's own settings, kept in the preferences: the portal address and desktop mode. */
@Singleton
class SystemService @Inject constructor(
        private val preferences: SharedPreferences,
        @Named("context") private val context: Context
) {

    /** The portal address; the `portal_uri` setting until another is chosen. */
    var preferredUrl: URL?
        get() = URL(preferences.getString(PREFERRED_URL, null) ?: context.getString(R.string.portal_uri))
        set(value) = preferences.edit().putString(PREFERRED_URL, value?.toString()).apply()

    /**
     * Reads false when the key was never stored, so it is never null despite its type.
     */
    val isDesktopMode: Boolean?
        get() = preferences.getBoolean(DESKTOP_MODE, false)

    companion object {
        private const val PREFERRED_URL = "preferredUrl"
        private const val DESKTOP_MODE = "desktopMode"
    }
}
