/*
 * Decides when to show the app's own rate dialog and when to launch the Play in-app review flow,
 * keeping counters, timestamps and flags in localDataSvc. tryToShowInAppReviewFlow runs the
 * eligibility gates, records each show and clears SystemRateFlowShowedInCurrentPeriod before
 * raising the dialog through rateAppUIState. showSystemRateApp does nothing while that flag is
 * true, and it reads as true when unset, so a tryToShowInAppReviewFlow pass must come first in
 * each period. A completed review launch then sets both system flags.
 */
package com.solroro.studio.services

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log
import com.solroro.studio.components.rateApp.RateAppUIState
import com.solroro.studio.services.auth.AuthenticationSvc
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RateAppSvc(
    val context: Context
) : KoinComponent {
    companion object {
        const val TAG = "RateAppSvc"
    }

    val authenticationSvc: AuthenticationSvc by inject()
    val localDataSvc: LocalDataSvc by inject()

    val rateAppUIState = RateAppUIState()

    /**
     * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000, which fits in an Int and is widened when compared
     * with the Long time difference.
     */
    val minimumDurationFromFirstInstall: Int = 1_209_600_000 // in milliseconds = 14 days

    /**
     * 90 days is 7,776,000,000 ms, beyond Int range, so this must be a Long.
     */
    val repeatFlowShowDelay: Long = 7_776_000_000 // in milliseconds = 90 days

    fun tryToShowInAppReviewFlow(): Boolean {
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val firstInstallTime = packageInfo.firstInstallTime

        val inAppReviewFlowShowedTimes =
            localDataSvc.getInt(LocalDataKey.InAppReviewFlowShowedTimes, 0)
        // A default of 0 makes the delay check pass on the first call, since the current time
        // minus 0 is far more than 90 days.
        val lastTimeReviewFlowShowed =
            localDataSvc.getLong(LocalDataKey.LastTimeReviewFlowShowed, 0)

        // If any gate fails, the method returns false before any stored value is changed.
        if (!authenticationSvc.isMembershipActive()
            || authenticationSvc.isUserAKid()
            || (System.currentTimeMillis() - firstInstallTime) < this.minimumDurationFromFirstInstall // check app install duration
            || !localDataSvc.getBoolean(LocalDataKey.UserWatchedAtLeast5MinutesExperience) // check view time
            || inAppReviewFlowShowedTimes >= 3  // maximum number of show times in period
            || (System.currentTimeMillis() - (lastTimeReviewFlowShowed)) < this.repeatFlowShowDelay // check delay since last show
            || localDataSvc.getBoolean(LocalDataKey.SystemRateFlowShowedSuccessfully) // system rate flow was already shown successfully
        ) {
            return false
        }

        // On a launch where AppLaunchedBefore is not set, nothing is recorded and no dialog is
        // shown.
        if (localDataSvc.getBoolean(LocalDataKey.AppLaunchedBefore)) {
            // Saving false here is what later lets showSystemRateApp get past its first local-data
            // check.
            localDataSvc.saveBoolean(
                LocalDataKey.SystemRateFlowShowedInCurrentPeriod,
                false
            )
            localDataSvc.saveInt(
                LocalDataKey.InAppReviewFlowShowedTimes,
                inAppReviewFlowShowedTimes + 1
            )
            localDataSvc.saveLong(
                LocalDataKey.LastTimeReviewFlowShowed,
                System.currentTimeMillis()
            )

            rateAppUIState.showDialog()
            return true
        }
        return false
    }

    /**
     * Shows the dialog with no gates and no change to stored counters.
     */
    fun showTestFlow() {
        rateAppUIState.showDialog()
    }

    fun showSystemRateApp(activity: Activity, finishedCallback: () -> Unit) {
        Log.v(TAG, "rate app fun call")

        if (!authenticationSvc.isMembershipActive()) {
            Log.v(TAG, "membership is not active, return")
            finishedCallback()
            return
        }
        if (authenticationSvc.isUserAKid()) {
            Log.v(TAG, "user is a kid, return")
            finishedCallback()
            return
        }

        // Defaults to true, so the system flow is skipped until tryToShowInAppReviewFlow has saved
        // false.
        val systemRateFlowShowedInCurrentPeriod =
            localDataSvc.getBoolean(LocalDataKey.SystemRateFlowShowedInCurrentPeriod, true)
        // rate app flow is shown in current period OR user rated the app OR user is not eligible
        if (systemRateFlowShowedInCurrentPeriod
            || localDataSvc.getBoolean(LocalDataKey.SystemRateFlowShowedSuccessfully, false)
            || !localDataSvc.getBoolean(LocalDataKey.UserEligibleForReview)
        ) {
            finishedCallback()
            return
        }
        Log.v(TAG, "trying to show rate app dialog")
        val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
        val request: Task<ReviewInfo> = reviewManager.requestReviewFlow()
        // Every path calls finishedCallback once: the early returns, a failed request, or
        // completion of the launched flow.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result

                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                // Both flags are saved whenever the launch task completes, because this listener
                // does not check its outcome.
                flow.addOnCompleteListener {
                    localDataSvc.saveBoolean(
                        LocalDataKey.SystemRateFlowShowedSuccessfully,
                        true
                    )
                    localDataSvc.saveBoolean(
                        LocalDataKey.SystemRateFlowShowedInCurrentPeriod,
                        true
                    )

                    finishedCallback()
                }
            } else {
                finishedCallback()
            }
        }

    }
}
