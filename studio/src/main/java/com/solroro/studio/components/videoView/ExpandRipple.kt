/*
 * Restarts the ripple at faint opacity and zero size, then grows it over 330 ms.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun expandRipple(
    rippleAlpha: Animatable<Float, AnimationVector1D>,
    rippleSize: Animatable<Float, AnimationVector1D>,
    zoneWidth: Float
) {
    rippleAlpha.snapTo(0.2f)
    rippleSize.snapTo(0f)
    // The target is twice zoneWidth: a zone 200 wide grows the ripple to 400.
    rippleSize.animateTo(
        targetValue = zoneWidth * 2,
        animationSpec = tween(durationMillis = 330)
    )
}
