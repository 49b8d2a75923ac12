/*
 * Logs the skipOutliningCancelled analytics event; the fragment is ignored and no screen state
 * changes.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils

object MainActivityShowSkipOutlineMessageBoxCancel : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.skipOutliningCancelled)
    }
}
