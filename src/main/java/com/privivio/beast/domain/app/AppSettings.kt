package com.privivio.beast.domain.app

/** Whether the app may run, the lowest version that may, and where an update is found. */
data class AppSettings(val enabled: Boolean, val minimumVersion: String, val updateUri: String)
