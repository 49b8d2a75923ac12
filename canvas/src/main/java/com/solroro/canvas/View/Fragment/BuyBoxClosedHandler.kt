/*
 * Handles the buy box closing by ignoring the fragment and only logging a user-closed-buy-box
 * analytics event.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils

object BuyBoxClosedHandler: (Fragment) -> Unit {
	override fun invoke(fragment: Fragment) {
		AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.userClosedBuyBox)
	}
}
