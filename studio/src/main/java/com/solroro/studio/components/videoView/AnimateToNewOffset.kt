/*
 * Suspends while the content offset animates to a target supplied by the caller, over a fixed 500
 * ms eased tween. The target comes from the argument, not from the video state.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

internal suspend fun animateToNewOffset(
  contentOffset: Animatable<Offset, AnimationVector2D>,
  newOffset: Offset,
) {
  contentOffset.animateTo(
    newOffset,
    tween(durationMillis = 500, easing = CubicBezierEasing(0.26f, 1.0f, 0.48f, 1.0f)),
  )
}
