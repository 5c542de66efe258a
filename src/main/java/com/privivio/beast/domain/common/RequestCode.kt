/*
 * Codes that route permission and activity results back by value.
 */
package com.privivio.beast.domain.common

enum class RequestCode(val value: Int) {
    WRITE_STORAGE(1),
    FILE_CHOOSER(2),
    LOCATION(3)
}
