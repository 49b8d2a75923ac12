/*
 * Suspends while the content offset animates to the video state's current offset, using the shared
 * default animation spec.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

internal suspend fun animateToContentOffset(
  contentOffset: Animatable<Offset, AnimationVector2D>,
  uiState: VideoState,
) {
  contentOffset.animateTo(uiState.contentOffset, defaultAnimationSpec())
}
