/*
 * Base for screens that show a single address.
 */
package com.privivio.beast.ui.preview

import android.net.Uri
import com.privivio.beast.ui.BaseActivityContract

/** A screen that shows one address; its presenter is injected with the activity. */
abstract class BaseActivity<P : BaseActivityContract.Presenter> : com.privivio.beast.ui.BaseActivity<P>() {

    /**
     * Called by ActivityPresenter.handleIntent with the intent's data URI.
     */
    abstract fun preview(uri: Uri)
}
