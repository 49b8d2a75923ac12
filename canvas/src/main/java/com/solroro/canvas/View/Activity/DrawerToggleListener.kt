/*
 * A drawer toggle for MainActivity. As the drawer slides, it shifts the root layout and dims an
 * overlay. When the drawer opens, it logs a side-menu screen view and refreshes the login button
 * text. When it closes, it updates the tracing fragment's camera marker position if that fragment
 * is present.
 */
package com.solroro.canvas.View.Activity

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.View.Fragment.TracingFragment

class DrawerToggleListener(
    private val activity: MainActivity,
    target: DrawerLayout
) : ActionBarDrawerToggle(activity, target, R.string.open, R.string.close) {

    override fun onDrawerSlide(v: View, slideOffset: Float) {
        super.onDrawerSlide(v, slideOffset)

        // For example, a 300 px drawer at slideOffset 0.5 moves the root 150 px left and sets the
        // overlay alpha to 0.25.
        val slideX = v.width * slideOffset
        activity.rootLt.translationX = -slideX

        activity.blackOverlay.alpha = 0.5f * slideOffset
        // The overlay is set to GONE only at offset exactly 0, so any partial slide keeps it
        // visible.
        if (slideOffset == 0.0f) {
            activity.blackOverlay.visibility = View.GONE
        } else {
            activity.blackOverlay.visibility = View.VISIBLE
        }
    }

    override fun onDrawerOpened(v: View) {
        super.onDrawerOpened(v)

        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.sideMenu)

        activity.checkSideMenuLoginBtnText()
    }

    override fun onDrawerClosed(v: View) {
        super.onDrawerClosed(v)

        val fragment =
            activity.supportFragmentManager.findFragmentByTag(
                TracingFragment.TAG)
        if (fragment is TracingFragment) {
            fragment.arView?.cameraView?.updateMarkerPosition()
        }
    }
}
