/*
 * Spins an icon frame by frame: each frame's time since a starting frame goes into playTime and is
 * mapped through the animation to iconRotation, until rotation is disabled and the angle has
 * reached 359.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun traceButtonImageSpin(
    rotateAnim: TargetBasedAnimation<Float, AnimationVector1D>,
    isRotationAnimationEnabled: MutableState<Boolean>,
    playTime: MutableLongState,
    iconRotation: MutableFloatState
) {
    // The timestamp of the first awaited frame is the zero point for all elapsed times.
    val startTime = withFrameNanos { it }

    val frameTime = withFrameNanos { it }
    val elapsedTime = frameTime - startTime
    playTime.longValue = elapsedTime
    // Computed before the loop so that its condition reads a current angle.
    iconRotation.floatValue = rotateAnim.getValueFromNanos(playTime.longValue)

    // Keep spinning while enabled, and once disabled finish the current turn.
    while (isRotationAnimationEnabled.value || iconRotation.floatValue < 359f) {
        val nextFrameTime = withFrameNanos { it }
        val nextElapsedTime = nextFrameTime - startTime
        playTime.longValue = nextElapsedTime
        iconRotation.floatValue = rotateAnim.getValueFromNanos(playTime.longValue)
    }
}
