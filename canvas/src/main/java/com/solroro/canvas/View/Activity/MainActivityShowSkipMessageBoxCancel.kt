/*
 * Logs the slideViewerSkipNo analytics event; the fragment is ignored, so no screen or activity
 * state changes.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils

object MainActivityShowSkipMessageBoxCancel : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        AnalyticsUtils.logAmplitudeEvent(
            AnalyticsTypes.Event.slideViewerSkipNo
        )
    }
}
