/*
 * Holds the snackbar's text, visibility and position as Compose state, with timing run on a
 * main-thread Handler. If a snackbar is already showing, show() hides it and shows the new one 300
 * ms later. Every showing hides itself after 3000 ms.
 */
package com.solroro.studio.components

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SnackBarState {
    private val handler = Handler(Looper.getMainLooper())

    var visible by mutableStateOf(false)

    var text by mutableStateOf("")

    var bottomPadding by mutableStateOf(SnackbarPosition.High)

    fun show(text: String, position: SnackbarPosition) {
        // Dropping all pending callbacks cancels any earlier auto-hide or queued show, so the 3000
        // ms timer starts over for the new text.
        handler.removeCallbacksAndMessages(null)

        if (visible) {
            // Hide the current snackbar first and show the new one after a short delay
            handler.postDelayed({
                animateShowing(text, position)
            }, 300)

            visible = false
        } else {
            animateShowing(text, position)
        }
    }

    private fun animateShowing(text: String, position: SnackbarPosition) {
        bottomPadding = position

        this.text = text
        this.visible = true

        handler.postDelayed({
            this.visible = false
        }, 3000)
    }
}
