/*
 * Holds the Compose-observable visibility flags for a popup with a background and up to two
 * screens, plus the callback to run when it closes. showDialog stores that callback and whether
 * screen 2 should follow, then shows the background with either screen 1 or screen 2. The other
 * methods move between screens or close the popup by clearing every flag.
 */
package com.solroro.studio.components

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solroro.studio.components.rateApp.AnimationDirection

import org.koin.core.component.KoinComponent

class TrialAndFreeStandPopupUIState : KoinComponent {
    var showSecondScreen = false
    var endAction: (() -> Unit)? = null

    var backgroundVisible by mutableStateOf(false)
    var screen1visible by mutableStateOf(false)
    var screen2visible by mutableStateOf(false)
    var animationDirection by mutableStateOf(AnimationDirection.Forward)

    fun showDialog(action: () -> Unit, showFirstScreen: Boolean, showSecondScreen: Boolean) {
        this.showSecondScreen = showSecondScreen
        endAction = action
        animationDirection = AnimationDirection.Forward
        backgroundVisible = true
        if (showFirstScreen) screen1visible = true else screen2visible = true
    }

    fun screen1ButtonAction() {
        if (showSecondScreen) {
            animationDirection = AnimationDirection.Forward
            screen2visible = true
            screen1visible = false
        } else hideDialog()
    }

    fun onBackPress() {
        // Back closes the popup only from screen 2 and does nothing while screen 1 is shown.
        if (screen2visible) hideDialog()
    }

    fun hideDialog() {
        animationDirection = AnimationDirection.Hide
        backgroundVisible = false
        screen1visible = false
        screen2visible = false

        endAction?.let {
            // The callback runs 300 ms later on the main looper, after the visibility flags have
            // already been set to false.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    it()
                },
                300
            )
        }
    }
}
