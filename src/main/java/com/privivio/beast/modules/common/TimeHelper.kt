/*
 * Holds the default time zone, which is UTC.
 */
package com.privivio.beast.modules.common

import java.util.TimeZone

object TimeHelper {
    val DEFAULT_TIMEZONE: TimeZone = TimeZone.getTimeZone("UTC")
}
