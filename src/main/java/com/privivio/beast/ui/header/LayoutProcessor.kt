/*
 * Recolors an activity's header, toolbar, menu icons, impersonation bar and avatar from a
 * SkinColors palette. Callers pass views and a HeaderModel in through the setters, then call
 * process, which runs each color step only when the view or model it needs is present. Steps are
 * independent, so setters may be called in any order and process may run again after new views are
 * set.
 */
package com.privivio.beast.ui.header

import android.app.Activity
import android.graphics.PorterDuff
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pkmmte.view.CircularImageView
import com.privivio.beast.domain.branding.SkinColors
import com.privivio.beast.modules.common.HeaderModel
import com.privivio.beast.ui.BaseLayoutProcessor
import com.privivio.beast.R

class LayoutProcessor(activity: Activity, toolbar: Toolbar, skinColors: SkinColors) : BaseLayoutProcessor<Activity>(activity, toolbar, skinColors) {
    private var headerContainerView: LinearLayout? = null
    private var impersonationBar: TextView? = null
    private var progressBar: ProgressBar? = null
    private var headerModel: HeaderModel? = null

    private fun updateHeaderBackgroundColor() {
        headerContainerView?.setBackgroundColor(skinColors.headerBackgroundColor)
    }

    private fun updateProgressBarColor() {
        // SRC_IN keeps the drawable's shape and alpha but replaces its color with the skin color;
        // the same mode is used for every tint here.
        progressBar?.progressDrawable?.setColorFilter(skinColors.buttonOutlineColor, PorterDuff.Mode.SRC_IN)
    }

    private fun updateHeaderOverflowIconColor() {
        toolbar?.overflowIcon?.setColorFilter(skinColors.buttonOutlineColor, PorterDuff.Mode.SRC_IN)
    }

    private fun updateMenuIconColors() {
        val menu = toolbar?.menu
        // The non-null assertion relies on process checking headerModel and its header first;
        // calling this without that check throws when either is missing.
        val header = headerModel?.header!!
        val coloredMenuIDs = mapOf(
                R.id.menuHome to header.home.isActive(),
                R.id.menuSearch to header.search.isActive(),
                R.id.menuNotificationList to header.notifications.isActive(),
                R.id.menuHelp to header.help.isActive())

        // Each entry maps a menu item to whether its header section is active, e.g. an active
        // search gets buttonOutlineColor and an inactive help gets transparentButtonOutlineColor;
        // items missing from the menu are skipped.
        for ((id, active) in coloredMenuIDs) {
            menu?.findItem(id)?.icon?.setColorFilter(if (active) skinColors.buttonOutlineColor else skinColors.transparentButtonOutlineColor, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun updateProfilePictureBorderColor() {
        activity?.findViewById<CircularImageView?>(R.id.avatar)?.setBorderColor(skinColors.buttonBorderColor)
    }

    private fun updateHamburgerColor() {
        activity?.findViewById<ImageView?>(R.id.hamburgerInMenu)?.setColorFilter(skinColors.buttonOutlineColor, PorterDuff.Mode.SRC_IN)
    }

    private fun updateImpersonationBarColor() {
        // Only reached after process has seen a non-null impersonationBar.
        impersonationBar!!.setTextColor(skinColors.buttonOutlineColor)
        impersonationBar!!.setBackgroundColor(skinColors.tintedHeaderBackgroundColor)
    }

    private var avatarView: CircularImageView? = null

    /**
     * Passing null here makes process skip the avatar border step.
     */
    fun setAvatarView(avatarView: CircularImageView?) {
        this.avatarView = avatarView
    }

    private fun updateAvatarBorderColor() {
        avatarView!!.setBorderColor(skinColors.buttonBorderColor)
    }

    fun setHeaderContainerView(headerContainerView: LinearLayout) {
        this.headerContainerView = headerContainerView
    }

    fun setProgressBar(progressBar: ProgressBar) {
        this.progressBar = progressBar
    }

    fun setHeaderModel(headerModel: HeaderModel) {
        this.headerModel = headerModel
    }

    fun setImpersonation(impersonationBar: TextView) {
        this.impersonationBar = impersonationBar
    }

    override fun process() {
        if (progressBar != null)
            updateProgressBarColor()

        if (headerContainerView != null)
            updateHeaderBackgroundColor()

        if (toolbar?.overflowIcon != null)
            updateHeaderOverflowIconColor()

        // Menu icons need both the toolbar and a header inside the model, so a model without a
        // header leaves the icons untouched.
        if (toolbar != null && headerModel != null)
            if (headerModel!!.header != null)
                updateMenuIconColors()

        // Status bar, footer and primary color updates come from the base class and run only when
        // an activity is present.
        if (activity != null) {
            updateStatusBarColor()
            updateFooterBackgroundColor()
            updateHamburgerColor()
            updateProfilePictureBorderColor()
            updatePrimaryColor()
        }

        if (impersonationBar != null)
            updateImpersonationBarColor()

        if (avatarView != null)
            updateAvatarBorderColor()
    }
}
