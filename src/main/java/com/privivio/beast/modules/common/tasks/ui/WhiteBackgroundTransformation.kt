/*
 * Flattens a Picasso bitmap onto opaque white, so transparent pixels come out white: transform
 * copies the input to a mutable ARGB_8888 bitmap, fills it white, redraws the original on top and
 * recycles the source.
 */
package com.privivio.beast.modules.common.tasks.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.squareup.picasso.Transformation

/**
 * Can be used with Picasso
 *
 *  `Picasso.with(myContext)
 *          .load(R.drawable.myLogo)
 *          .transform(new WhiteBackgroundTransformation())
 **/
class WhiteBackgroundTransformation
    : Transformation {

    // A fixed key, so Picasso's cache treats every instance of this transformation as the same
    // one.
    override fun key(): String {
        return "whiteBackground()"
    }

    override fun transform(bitmap: Bitmap): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null)
        // The source is recycled because a new bitmap is returned in its place.
        bitmap.recycle()
        return result
    }
}
