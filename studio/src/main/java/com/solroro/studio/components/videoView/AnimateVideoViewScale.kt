/*
 * Suspends while the scale animation moves to the video state's current scale, using the shared
 * default animation spec.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateVideoViewScale(videoViewScale: Animatable<Float, AnimationVector1D>, uiState: VideoState) {
  videoViewScale.animateTo(uiState.videoViewScale, defaultAnimationSpec())
}
