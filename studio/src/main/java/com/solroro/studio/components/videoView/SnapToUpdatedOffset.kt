/*
 * Jumps both animations at once, with no animation. The scale snaps to the state's current scale
 * and the content offset to an offset given by the caller.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

internal suspend fun snapToUpdatedOffset(
  videoViewScale: Animatable<Float, AnimationVector1D>,
  uiState: VideoState,
  contentOffset: Animatable<Offset, AnimationVector2D>,
  updatedOffset: Offset,
) {
  // This is the same scale snap as in applyPanGesture, but here the offset is used as given and
  // not computed from a drag.
  videoViewScale.snapTo(uiState.videoViewScale)
  contentOffset.snapTo(updatedOffset)
}
