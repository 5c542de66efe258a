/*
 * Callback contract for rechecking whether the portal lets the app run.
 */
package com.privivio.beast.ui.components

interface AppSettingsListener {

    /** Checks the portal's app settings, and runs [onUpdated] when they let the app run. */
    fun updateAppSettings(onUpdated: () -> Unit)
}
