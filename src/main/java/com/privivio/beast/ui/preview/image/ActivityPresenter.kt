/*
 * Presenter that reads the intent's address and asks the preview view to show it.
 */
package com.privivio.beast.ui.preview.image

import android.content.Context
import android.content.Intent
import com.privivio.beast.modules.api.ApiService
import com.privivio.beast.ui.BasePresenter
import com.privivio.beast.ui.preview.BaseActivity
import javax.inject.Inject
import javax.inject.Named

/** Presenter of the preview screens: hands the intent's address to the view. */
class ActivityPresenter @Inject constructor(
        api: ApiService,
        @Named("context") context: Context
) : BasePresenter<BaseActivity<*>>(api, context) {

    fun handleIntent(intent: Intent) {
        // An intent without data shows nothing.
        intent.data?.let { view.preview(it) }
    }
}
