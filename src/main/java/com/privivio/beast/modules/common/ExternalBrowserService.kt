/*
 * Hands an address to whichever app views it, outside this one.
 */
package com.privivio.beast.modules.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import javax.inject.Inject
import javax.inject.Named

class ExternalBrowserService @Inject constructor(@Named("context") private val context: Context) {

    fun open(uri: Uri) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity, which Android
        // otherwise refuses.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
