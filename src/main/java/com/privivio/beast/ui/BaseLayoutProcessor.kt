/*
 * Base for the classes that skin a screen. A subclass's process() decides which of the shared
 * steps to run. Each step reads one colour from SkinColors and applies it to the window, the
 * footer or the toolbar.
 */
package com.privivio.beast.ui

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.view.View
import com.privivio.beast.R
import com.privivio.beast.domain.branding.SkinColors

/** Applies a skin to a screen; the base gives the parts that every screen has. */
abstract class BaseLayoutProcessor<A : Activity>(
        protected val activity: A,
        protected val toolbar: Toolbar,
        protected val skinColors: SkinColors
) {

    /**
     * Subclasses apply the whole skin here.
     */
    abstract fun process()

    protected fun updateStatusBarColor() {
        activity.window.statusBarColor = skinColors.statusBarColor
    }

    protected fun updateFooterBackgroundColor() {
        // The footer is optional: on a screen without R.id.footer the lookup gives null and
        // nothing is coloured.
        activity.findViewById<View?>(R.id.footer)?.setBackgroundColor(skinColors.footerBackgroundColor)
    }

    protected fun updatePrimaryColor() {
        toolbar.setBackgroundColor(skinColors.primaryColor)
    }
}
