/*
 * Fades the button to fully opaque over 330 ms, then signals completion through
 * longAnimationFinished.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeButtonInThenNotify(
    buttonAlpha: Animatable<Float, AnimationVector1D>,
    longAnimationFinished: () -> Unit
) {
    buttonAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 330)
    )
    // Reached only once the fade completes without being cancelled.
    longAnimationFinished()
}
