/*
 * A click handler that runs the caller's action and then plays a shrink-and-restore scale
 * animation on the button image.
 */
package com.solroro.studio.components.textEditor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImageButtonNoRippleClick(
    private val onClick: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val imageScale: Animatable<Float, AnimationVector1D>,
    private val buttonSwitchAnimationDuration: Int
) : () -> Unit {
    override fun invoke() {
        // The action runs at once, before the animation starts.
        onClick()
        // The two steps run in order, so a full pulse lasts twice buttonSwitchAnimationDuration
        // milliseconds, from 1 down to 0.75 and back; a new tap starts a second animateTo on the
        // same Animatable, which interrupts the one still running.
        coroutineScope.launch {
            imageScale.animateTo(0.75f, animationSpec = tween(buttonSwitchAnimationDuration))
            imageScale.animateTo(1f, animationSpec = tween(buttonSwitchAnimationDuration))
        }
    }
}
