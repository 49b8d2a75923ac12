/*
 * Press handler for a rounded button that shares a busy flag and an animation progress value with
 * its caller.
 */
package com.solroro.studio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Runs the action on release, either before or after the press animation, then resets the animation.
internal suspend fun PressGestureScope.basicRoundedButtonPress(
  waitAnimationFinishBeforeAction: Boolean,
  action: (() -> Unit)?,
  animationProgress: Animatable<Float, AnimationVector1D>,
  detected: MutableState<Boolean>
): Unit {
  // Ignore a new press while an earlier one is still being handled.
  if (detected.value) {
    return
  }
  detected.value = true
  // A cancelled gesture returns false and skips both the animation and the action.
  val released = tryAwaitRelease()
  if (released) {
    if (!waitAnimationFinishBeforeAction) {
      action?.invoke()
    }
    animationProgress.animateTo(1f, tween(330))
    if (waitAnimationFinishBeforeAction) {
      action?.invoke()
    }
  }
  detected.value = false
  animationProgress.snapTo(0f)
}
