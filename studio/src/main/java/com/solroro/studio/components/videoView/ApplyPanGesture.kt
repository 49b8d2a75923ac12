/*
 * Applies one pan step at once, with no animation. The scale is snapped to the state's value, the
 * pan is multiplied by that scale, and the state turns it into the new content offset.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

internal suspend fun applyPanGesture(
  videoViewScale: Animatable<Float, AnimationVector1D>,
  uiState: VideoState,
  pan: Offset,
  contentOffset: Animatable<Offset, AnimationVector2D>,
) {
  // jump the scale animation to the state's current scale before panning
  videoViewScale.snapTo(uiState.videoViewScale)

  // For example, a 10 px pan at scale 2 becomes a 20 px drag.
  val panX = pan.x * uiState.videoViewScale
  val panY = pan.y * uiState.videoViewScale
  // A null result from the state means the offset stays as it is.
  val offset = uiState.handleDragGesture(Offset(panX, panY)) ?: return

  contentOffset.snapTo(offset)
}
