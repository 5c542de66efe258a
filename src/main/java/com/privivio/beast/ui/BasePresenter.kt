/*
 * Base presenter for all screens, holding the attached view and forwarding results to it. On every
 * resume it checks the portal's app settings. Fetches go through load(): work runs on the io
 * scheduler and results arrive on the main thread. A failure shows a connection-error modal whose
 * retry repeats the same call.
 */
package com.privivio.beast.ui

import android.content.Context
import android.content.Intent
import com.privivio.beast.Application
import com.privivio.beast.domain.app.AppSettings
import com.privivio.beast.domain.common.RequestCode
import com.privivio.beast.modules.api.ApiService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** What every screen's presenter shares: its view, activity results, permissions, app settings. */
abstract class BasePresenter<V : BaseActivityContract.View>(
        protected val api: ApiService,
        protected val context: Context
) : BaseActivityContract.Presenter {

    /**
     * Null until setView is called, so setView must come before any use of view.
     */
    private var currentView: V? = null

    /**
     * Throws NullPointerException when read before setView.
     */
    protected val view: V
        get() = currentView!!

    fun setView(view: V) {
        currentView = view
    }

    /**
     * Hands unhandled activity results back to the view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) =
            view.completeActivityResult(requestCode, resultCode, intent)

    override fun onCreate() {}

    override fun onRefresh() {}

    /**
     * Rechecks settings on every resume, with nothing more to do once they allow the app to run.
     */
    override fun onResume() = updateAppSettings { }

    override fun requestWritePermissions() = view.requestWritePermissions()

    override fun startActivity(intent: Intent, requestCode: RequestCode) =
            view.startActivity(intent, requestCode)

    /**
     * On failure the retry calls this method again with the same onUpdated, so checking repeats
     * for as long as the user retries.
     */
    override fun updateAppSettings(onUpdated: () -> Unit) {
        load(api.fetchData<AppSettings>(api.endpoints.appSettings), { settings ->
            when {
                // The disabled check comes first, so a disabled app shows its modal even when it
                // is also out of date.
                !settings.enabled -> view.showModalAppDisabled()
                isOlder(Application.getAppVersion(context), settings.minimumVersion) ->
                    view.showModalAppUpdate(settings.updateUri)
                else -> onUpdated()
            }
        }, { updateAppSettings(onUpdated) })
    }

    /** Fetches in the background and answers on the main thread; a failure offers [retry]. */
    protected fun <T> load(single: Single<T>, onSuccess: (T) -> Unit, retry: () -> Unit) {
        // The Disposable returned by subscribe is not kept, so nothing here cancels the fetch.
        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, { view.showModalConnectionError(retry) })
    }

    companion object {
        /** Compares dotted version numbers part by part; a missing part counts as 0. */
        fun isOlder(version: String, minimum: String): Boolean {
            // Non-numeric parts count as 0, so "2.0-beta" reads as [2, 0].
            val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
            val minimumParts = minimum.split('.').map { it.toIntOrNull() ?: 0 }
            // Walks the longer list; for example "1.2" against "1.10" gives 0 at index 0 and 2 −
            // 10 = −8 at index 1, so it is older.
            for (i in 0 until maxOf(parts.size, minimumParts.size)) {
                val difference = parts.getOrElse(i) { 0 } - minimumParts.getOrElse(i) { 0 }
                // The first part that differs decides the result.
                if (difference != 0) return difference < 0
            }
            // All parts equal, as with "1.2" against "1.2.0", means the version is not older.
            return false
        }
    }
}
