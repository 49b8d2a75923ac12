/*
 * Holds the observable Compose state of a three-screen rate-app dialog and moves between its
 * screens. Each step logs an analytics event. Every show or back method sets animationDirection
 * before it toggles the screen flags. Every closing path goes through hideDialog, which clears all
 * flags at once and runs its follow-up action 300 ms later on the main looper. The services are
 * injected lazily through Koin's inject delegate.
 */
package com.solroro.studio.components.rateApp

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.getLocalized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RateAppUIState : KoinComponent {
    val intercomSvc: IntercomSvc by inject()
    val snackbarSvc: SnackBarSvc by inject()
    val localDataSvc: LocalDataSvc by inject()
    val analyticsSvc: AnalyticsSvc by inject()

    /**
     * These are Compose snapshot state, so composables that read them recompose when they change.
     */
    var backgroundVisible by mutableStateOf(false)
    var screen1visible by mutableStateOf(false)
    var screen2visible by mutableStateOf(false)
    var screen3visible by mutableStateOf(false)

    var animationDirection by mutableStateOf(AnimationDirection.Forward)

    /**
     * Opens the dialog on screen 1 in the Forward direction. It leaves the screen 2 and screen 3
     * flags unchanged.
     */
    fun showDialog() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.screen_rate_show(1))
        animationDirection = AnimationDirection.Forward
        backgroundVisible = true
        screen1visible = true
    }

    fun showScreen2() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.screen_rate_show(2))
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.btn_rate_yes())

        animationDirection = AnimationDirection.Forward
        screen2visible = true
        screen1visible = false
        screen3visible = false
    }

    fun showScreen3() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.screen_rate_show(3))

        animationDirection = AnimationDirection.Forward
        screen3visible = true
        screen1visible = false
        screen2visible = false
    }

    fun backToScreen1() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.screen_rate_show(1))

        animationDirection = AnimationDirection.Backward
        screen1visible = true
        screen2visible = false
        screen3visible = false
    }

    /**
     * From screen 2 or 3, back returns to screen 1 and logs which screen it left: 2 if screen 2 is
     * visible, otherwise 3. From screen 1, back closes the dialog with an empty follow-up. If no
     * screen is visible, nothing happens.
     */
    fun onBackPress() {
        if (screen2visible || screen3visible) {
            analyticsSvc.log(CPXAnalyticsEvent.screen_rate.btn_rate_back(if (screen2visible) 2 else 3))
            backToScreen1()
        } else if (screen1visible) {
            analyticsSvc.log(CPXAnalyticsEvent.screen_rate.btn_rate_x())

            hideDialog {}
        }
    }

    fun closeAndShowIntercom() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.btn_rate_feedback())
        hideDialog {
            intercomSvc.startIntercom()
        }
    }

    fun closeWithSnackbarMessage() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_rate.btn_rate_close())

        hideDialog {
            snackbarSvc.showSnackBar(getLocalized("RateUsFinalMessage"), SnackbarPosition.High)
        }
    }

    /**
     * Saves the review-eligibility flag before hiding, then shows the same final snackbar as
     * closeWithSnackbarMessage.
     */
    fun closeAndMakeUserEligibleForReview() {
        localDataSvc.saveBoolean(LocalDataKey.UserEligibleForReview, true)
        hideDialog {
            snackbarSvc.showSnackBar(getLocalized("RateUsFinalMessage"), SnackbarPosition.High)
        }
    }

    /**
     * Sets the Hide direction together with the cleared flags in one call. The posted endAction
     * always runs on the main thread, even if hideDialog is called from another thread. Nothing
     * cancels the post, so endAction still fires if the dialog is reopened within the 300 ms.
     */
    fun hideDialog(endAction: () -> Unit) {
        animationDirection = AnimationDirection.Hide
        backgroundVisible = false
        screen1visible = false
        screen2visible = false
        screen3visible = false

        // Run the end action once the hide animation has had time to finish
        Handler(Looper.getMainLooper()).postDelayed({
            endAction()
        }, 300)
    }
}
