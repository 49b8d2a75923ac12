/*
 * Holds observable state for a modal dialog: visibility, whether dismissal is blocked, padding,
 * dimming and the composable content shown inside. hide() turns visible off at once, then after
 * 300 ms on the main looper clears the content and runs onHide a single time.
 */
package com.solroro.studio.components

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.ui.AppColor

class DialogBoxState(
    visible: MutableState<Boolean> = mutableStateOf(false),
    blockCancelAction: MutableState<Boolean> = mutableStateOf(false),
    containerVisible: MutableState<Boolean> = mutableStateOf(true),
    topPadding: MutableState<Dp> = mutableStateOf(0.dp),
    showDimming: MutableState<Boolean> = mutableStateOf(true),
    content: MutableState<(@Composable (() -> Unit))?> = mutableStateOf(null),
    backgroundColor: Color = AppColor.background1,
    val cornerRadius: Dp = 30.dp,
    val overlayAlpha: Float = 0.35f
) {
    var visible = visible
    var blockCancelAction = blockCancelAction
    var containerVisible = containerVisible
    var topPadding = topPadding
    var showDimming = showDimming
    var content = content
    var backgroundColor = backgroundColor

    var onHide: (() -> Unit)? = null

    val contentScrollState = ScrollState(initial = 0)
    /**
     * True only when the content is taller than its viewport, which makes the maximum scroll
     * positive.
     */
    val scrollAvailable: State<Boolean> = derivedStateOf { contentScrollState.maxValue > 0 }

    var closingAnimationHandler = Handler(Looper.getMainLooper())

    fun hide(force: Boolean = false) {
        // Without force, a blocked dialog ignores the request entirely, so no delayed clear is
        // queued.
        if (blockCancelAction.value && !force)
            return

        visible.value = false
        // Drops any clear still pending from an earlier hide, so repeated calls leave only one
        // delayed run.
        closingAnimationHandler.removeCallbacksAndMessages(null)
        // Clear the content only after the closing animation has had time to run
        closingAnimationHandler.postDelayed({
            content.value = null
            onHide?.invoke()
            onHide = null
        }, 300)
    }
}
