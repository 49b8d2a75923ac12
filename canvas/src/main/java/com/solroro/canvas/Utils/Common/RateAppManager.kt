/*
 * Shows the Play in-app review prompt after logging an analytics event with the given reason.
 * finishedCallback runs either when the review request fails or when the launched flow completes,
 * so the caller resumes either way.
 */
package com.solroro.canvas.Utils.Common

import android.app.Activity
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

object RateAppManager {
    fun rateApp(activity: Activity, finishedCallback: () -> Unit, reviewReason: String) {

        AnalyticsUtils.logAmplitudeEvent(
            AnalyticsTypes.Event.promptUserForInAppReview,
            hashMapOf(AnalyticsTypes.Parameter.reviewReason to reviewReason)
        )

        // Two asynchronous steps: requestReviewFlow yields the ReviewInfo that launchReviewFlow
        // needs, each handled in its completion listener.
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo: ReviewInfo = task.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // The review flow has finished, continue with the app
                    finishedCallback()
                }
            } else {
                // The request failed, continue with the app
                finishedCallback()
            }
        }
    }
}
