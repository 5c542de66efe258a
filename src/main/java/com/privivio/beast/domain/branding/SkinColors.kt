/*
 * Reads the skin as a delegating Jackson creator, so the whole JSON object becomes the colour map.
 * Each property looks up a fixed key and parses it into an Android colour int. The parse runs
 * again on every read, because nothing is cached.
 */
package com.privivio.beast.domain.branding

import android.graphics.Color
import com.fasterxml.jackson.annotation.JsonCreator

/** The portal's skin: colour names mapped to `#rrggbb` text. */
class SkinColors @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
        private val colors: Map<String, String>
) {
    /**
     * getValue throws NoSuchElementException for a missing key, and parseColor throws
     * IllegalArgumentException for unreadable text, so a skin lacking any of these keys fails on
     * first read.
     */
    private fun color(name: String) = Color.parseColor(colors.getValue(name))

    val headerBackgroundColor get() = color("headerBackgroundColor")
    val tintedHeaderBackgroundColor get() = color("tintedHeaderBackgroundColor")
    val buttonOutlineColor get() = color("buttonOutlineColor")
    val transparentButtonOutlineColor get() = color("transparentButtonOutlineColor")
    val buttonBorderColor get() = color("buttonBorderColor")
    val statusBarColor get() = color("statusBarColor")
    val footerBackgroundColor get() = color("footerBackgroundColor")
    val primaryColor get() = color("primaryColor")
}
