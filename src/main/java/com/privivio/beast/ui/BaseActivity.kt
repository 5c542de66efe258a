/*
 * Base activity for presenter-driven screens. It sends activity results and resume to the injected
 * presenter and implements the shared View operations: orientation, full screen, permission
 * requests, toasts and modal dialogs. The presenter must be injected through injectPresenter
 * before any lifecycle callback reads it. The presenter reaches the superclass behaviour that
 * these overrides replace by calling completeActivityResult and goBack. Connection-error retries
 * are queued, so one dialog serves every failed call.
 */
package com.privivio.beast.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.privivio.beast.R
import com.privivio.beast.domain.common.RequestCode

import java.util.concurrent.LinkedBlockingQueue
import javax.inject.Inject

abstract class BaseActivity<T: BaseActivityContract.Presenter>
    : AppCompatActivity(), BaseActivityContract.View {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected val TAG: String = this.javaClass.name

    /**
     * Set by method injection; reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: T
        protected set

    @Inject
    fun injectPresenter(presenter: T) {
        this.presenter = presenter
    }

    /**
     * Retry callbacks waiting on the one connection-error dialog; the first add opens the dialog
     * and later adds only join the queue.
     */
    private val connectionErrorCallbacks = LinkedBlockingQueue<()->Unit>()


    /**
     * Gives the presenter a way back to the default AppCompatActivity handling, which the
     * onActivityResult override below no longer calls.
     */
    override fun completeActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun goBack() {
        super.onBackPressed()
    }

    /**
     * Every result goes to the presenter; the superclass sees it only if the presenter calls
     * completeActivityResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        presenter.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onResume() {
        presenter.onResume()
        super.onResume()
    }

    override fun requestWritePermissions() {
        // The outcome arrives in onRequestPermissionsResult under RequestCode.WRITE_STORAGE's
        // value.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            RequestCode.WRITE_STORAGE.value)
    }

    override fun setFullScreenMode(isVisible: Boolean) {
        setStatusBarVisibility(isVisible)
    }

    override fun setOrientation(isHorizontal: Boolean) {
        if (isHorizontal) {
            // follow the sensor only when the user has auto-rotate enabled
            requestedOrientation =
                if (Settings.System.getInt(contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            // Unspecified hands the orientation choice back to the system.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun setStatusBarVisibility(isVisible: Boolean) {
        // Writing 0 clears every system UI flag on the decor view, not only the fullscreen one.
        window.decorView.systemUiVisibility = if (isVisible) 0 else View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    // SHOW YOUR FACE DIALOGS:
    override fun showModalAppDisabled() {
        // Retry asks the presenter to reload app settings with an empty completion callback.
        showModalRetry(
            title = resources.getString(R.string.appDisabledTitle),
            message = resources.getString(R.string.appDisabledMessage),
            retry = resources.getString(R.string.navigation_tryAgain),
            onRetry = { presenter.updateAppSettings { } })
    }

    override fun showModalAppUpdate(updateUrl: String) {
        showModalRetry(
            title = resources.getString(R.string.updateTitle),
            message = resources.getString(R.string.updateMessage),
            retry = resources.getString(R.string.updateNow),
            onRetry = {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
            }
        )
    }

    override fun showModalConnectionError(onRetry: () -> Unit) {
        connectionErrorCallbacks.add(onRetry)
        // A size of 1 or less means this callback is the only one queued, so no dialog is open
        // yet. E.g. three failures queue three callbacks but show one dialog, and one tap runs all
        // three in order.
        if (connectionErrorCallbacks.size <= 1) {
            showModalRetry(
                title = resources.getString(R.string.reconnectTitle),
                message = resources.getString(R.string.reconnectMessage),
                retry = resources.getString(R.string.navigation_tryAgain),
                onRetry = {
                    // RETRY ALL POSSIBLY FAILED CALLS
                    while (!connectionErrorCallbacks.isEmpty()) {
                        try {
                            // remove() takes the head and then invokes it; a throwing retry is
                            // logged so the rest of the queue still runs.
                            connectionErrorCallbacks.remove()()
                        } catch (e: Exception) {
                            Log.d(TAG, e.toString())
                        }
                    }
                }
            )
        }
    }

    protected fun showModalOk(
        title: String,
        message: String,
        ok: String,
        onOk: () -> Unit) {
        val dialog = buildDialog(title, message, ok, onOk, null, null)
        // Outside touches are ignored, but the back button can still cancel this dialog without
        // running onOk.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    protected fun showModalOkCancel(
        title: String,
        message: String,
        ok: String,
        onOk: () -> Unit,
        cancel: String,
        onCancel: () -> Unit) {
        val dialog = buildDialog(title, message, ok, onOk, cancel, onCancel)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    protected fun showModalRetry(
        title: String,
        message: String,
        retry: String,
        onRetry: () -> Unit) {
        val dialog = buildDialog(title, message, retry, onRetry, null, null)
        // Unlike showModalOk, this dialog cannot be cancelled by back or an outside touch, so
        // pressing retry is the only way to close it.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * The positive button is always set; the negative one only when onCancel is non-null.
     * Exceptions from either callback are logged, and the dialog is dismissed either way.
     */
    private fun buildDialog(
            title: String,
            message: String,
            ok: String,
            onOk: () -> Unit,
            cancel: String?,
            onCancel: (()->Unit)?): AlertDialog {

        return AlertDialog.Builder(this).apply {
            setTitle(title).setMessage(message)
            setPositiveButton(ok) { d, _ ->
                try {
                    onOk()
                } catch (e : Exception) {
                    Log.d(TAG, e.toString())
                }
                d.dismiss()
            }
            if (onCancel != null) {
                setNegativeButton(cancel) { d, _ ->
                    try {
                        onCancel()
                    } catch (e: Exception) {
                        // The "#Cancel" suffix tells cancel-callback failures apart from
                        // positive-button ones in the log.
                        Log.d("$TAG#Cancel", e.toString())
                    }
                    d.dismiss()
                }
            }
        }.create()
    }

    override fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun startActivity(intent: Intent, requestCode: RequestCode) {
        // Maps the typed request code to the int that startActivityForResult needs.
        this.startActivityForResult(intent, requestCode.value)
    }

}
