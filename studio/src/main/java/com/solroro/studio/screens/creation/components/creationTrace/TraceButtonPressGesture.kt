/*
 * Drives a trace button's pressed state and its click: when the button is visible and enabled, the
 * pressed flag stays true for the whole press.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

// The press offset is part of the gesture callback's signature but is not used.
internal suspend fun PressGestureScope.traceButtonPressGesture(
    enabled: State<Boolean>,
    onClick: (() -> Unit)?,
    visible: State<Boolean>,
    isButtonPressed: MutableState<Boolean>,
    offset: Offset
) {
    if (!visible.value) return
    if (!enabled.value) return

    isButtonPressed.value = true

    // Suspends until the press ends, where false means it was cancelled, so the click is skipped
    // but the flag is still cleared.
    val isReleased = tryAwaitRelease()

    isButtonPressed.value = false

    if (isReleased) {
        onClick?.invoke()
    }
}
