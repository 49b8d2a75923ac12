/*
 * Holds the ripple for 330 ms, fades it out over 330 ms, then resets its size to zero.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeRippleOutAndResetSlow(
    rippleAlpha: Animatable<Float, AnimationVector1D>,
    rippleSize: Animatable<Float, AnimationVector1D>
) {
    rippleAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 330,
            delayMillis = 330
        )
    )
    // Reset only after the fade ends, while the ripple is invisible.
    rippleSize.snapTo(0f)
}
