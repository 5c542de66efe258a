/*
 * Parses Content-Type strings with OkHttp and checks them against fixed sets of image and video
 * subtypes.
 */
package com.privivio.beast.modules.common

import javax.inject.Inject
import okhttp3.MediaType

/** Tells the media types that Android can show itself. */
class MediaTypeService @Inject constructor() {

    /** The media type of a Content-Type string, or null for one it can't read. */
    fun parse(mediaType: String): MediaType? = MediaType.parse(mediaType)

    /**
     * A null type or a different top-level type gives false; for example "image/png" is true and
     * "image/svg+xml" is false, since its subtype is not in IMAGES.
     */
    fun isPreviewableImage(mediaType: MediaType?) =
            mediaType?.type() == "image" && mediaType.subtype() in IMAGES

    /**
     * The non-null type check lets mediaType be smart-cast, so subtype() needs no safe call.
     */
    fun isPreviewableVideo(mediaType: MediaType?) =
            mediaType?.type() == "video" && mediaType.subtype() in VIDEOS

    companion object {
        private val IMAGES = setOf("jpeg", "png", "gif", "bmp", "webp")
        private val VIDEOS = setOf("mp4", "3gpp", "webm")
    }
}
