/*
 * Runs one press gesture: waits for a first down, then calls onBtnPress only if that pointer is
 * held past the long-press timeout, and then waits for the pointer to lift.
 */
package com.solroro.studio.components.textEditor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.handleFontButtonPress(
    onBtnRelease: () -> Unit,
    onBtnPress: () -> Unit
) {
    val down = awaitFirstDown()
    // Returns null when the pointer lifts or the gesture is cancelled before the long-press
    // timeout, so a short tap never reaches onBtnPress.
    val longPress = awaitLongPressOrCancellation(down.id)

    longPress?.consume()
    if (longPress != null) onBtnPress()

    val up = waitForUpOrCancellation()

    up?.consume()
    // Runs whether or not a long press fired and even when up is null after a cancel.
    onBtnRelease()
}
