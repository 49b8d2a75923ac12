/*
 * Logs the same skipOutliningCancelled event as the first cancel, so analytics cannot tell the two
 * apart.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils

object MainActivityShowSkipOutlineMessageBoxCancelAgain : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.skipOutliningCancelled)
    }
}
