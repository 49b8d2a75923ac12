/*
 * Suspends while the scale animation moves to the video state's current scale over a fixed 500 ms
 * tween. animateToNewOffset uses the same duration and easing.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun animateVideoViewScaleEased(
  videoViewScale: Animatable<Float, AnimationVector1D>,
  uiState: VideoState,
) {
  videoViewScale.animateTo(
    uiState.videoViewScale,
    tween(durationMillis = 500, easing = CubicBezierEasing(0.26f, 1.0f, 0.48f, 1.0f)),
  )
}
