/*
 * Ways of fetching a file, each with its text value.
 */
package com.privivio.beast.modules.common

enum class DownloadMode(val value: String) {
    DOWNLOAD("download"),
    VIEW("process"),
    PREVIEW("preview")
}
