/*
 * Waits 330 ms, fades the button out over another 330 ms, then reports completion.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeButtonOutAndHide(
    buttonAlpha: Animatable<Float, AnimationVector1D>,
    hideAnimationFinished: () -> Unit
) {
    // With the delay, the callback fires about 660 ms after the call.
    buttonAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 330,
            delayMillis = 330
        )
    )
    hideAnimationFinished()
}
