/*
 * Fades the element in or out by animating its draw alpha toward 1 while visible() is true and
 * toward 0 while it is false, using the given spec. The element keeps its layout size while it is
 * transparent.
 */
package com.solroro.studio.utils.compose.modifiers

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha

fun Modifier.animatedVisibility(
    visible: () -> Boolean,
    animationSpec: AnimationSpec<Float>,
): Modifier = composed {
    val currentVisible by rememberUpdatedState(visible)
    // rememberUpdatedState picks up a new visible lambda without rebuilding this derived state.
    // The derived state notifies readers only when the Boolean result flips, so the alpha target
    // changes only on a real toggle.
    val transitionState by remember {
        derivedStateOf { currentVisible() }
    }

    val alpha by animateFloatAsState(
        targetValue = if (transitionState) 1f else 0f,
        animationSpec = animationSpec,
    )

    alpha(alpha)
}
