/*
 * Fades the ripple out, then resets its size to zero for the next ripple.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun fadeRippleOutAndReset(
    rippleAlpha: Animatable<Float, AnimationVector1D>,
    rippleSize: Animatable<Float, AnimationVector1D>
) {
    rippleAlpha.animateTo(
        targetValue = 0f,
        animationSpec = controlsAppearAnimationSpec
    )
    // Snapped instantly, since the ripple is already invisible.
    rippleSize.snapTo(0f)
}
