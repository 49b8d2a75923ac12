/*
 * Fades the button to transparent, then tells the caller the fade has finished.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun fadeButtonOutThenHide(
    buttonAlpha: Animatable<Float, AnimationVector1D>,
    hideAnimationFinished: () -> Unit
) {
    buttonAlpha.animateTo(
        targetValue = 0f,
        animationSpec = controlsAppearAnimationSpec
    )
    // Skipped if the fade is cancelled, since animateTo then throws.
    hideAnimationFinished()
}
