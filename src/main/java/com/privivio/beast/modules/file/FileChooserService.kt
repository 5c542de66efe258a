/*
 * Serves a page's file input in two steps. getImageCaptureAndFileChooserIntent stores the
 * WebView's callback and a fresh camera output file, then returns a chooser. onActivityResult
 * answers that callback once the chooser returns. The two calls share the callback and photoUri
 * through this singleton, so they must come in that order.
 */
package com.privivio.beast.modules.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.webkit.ValueCallback
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/** Lets a page's file input pick a file or take a photo, and answers its callback. */
@Singleton
class FileChooserService @Inject constructor(@Named("context") private val context: Context) {

    /**
     * The pending file-input callback; null once it has been answered.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so a camera result can be returned, since the camera writes to this URI rather than
     * returning data.
     */
    private var photoUri: Uri? = null

    fun getImageCaptureAndFileChooserIntent(callback: ValueCallback<Array<Uri>>): Intent {
        this.callback = callback
        // A new temporary JPEG in the cache directory on every call, so each capture gets its own
        // file.
        val photo = File.createTempFile("photo", ".jpg", context.cacheDir)
        // The authority must match a FileProvider declared as the package name plus ".files", or
        // getUriForFile throws IllegalArgumentException.
        val photoUri = FileProvider.getUriForFile(context, context.packageName + ".files", photo)
        this.photoUri = photoUri
        // The write-permission flag lets the camera app write into the provider's file.
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        // The picker is the chooser's main intent, and the camera is added through
        // EXTRA_INITIAL_INTENTS so both appear together.
        return Intent.createChooser(pick, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
    }

    /** Gives the page the picked file, else the photo, or null when the user cancelled. */
    fun onActivityResult(resultCode: Int, intent: Intent?) {
        // A picked file arrives as the intent's data; when it is absent, as after a camera shot,
        // the photo URI is used instead.
        val picked = intent?.data ?: photoUri
        // Any result other than RESULT_OK sends null, which tells the page that the choice was
        // cancelled.
        callback?.onReceiveValue(if (resultCode == Activity.RESULT_OK && picked != null) arrayOf(picked) else null)
        // Cleared so that each callback gets exactly one answer.
        callback = null
    }
}
