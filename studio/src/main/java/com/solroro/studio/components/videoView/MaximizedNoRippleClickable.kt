/*
 * Adds a click handler without visual indication to a given modifier, routing each tap to the
 * state's onCCBtnClick.
 */
package com.solroro.studio.components.videoView

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class MaximizedNoRippleClickable(
    private val state: VideoControlsState,
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Remembered so the same interaction source survives recomposition instead of being
        // recreated each pass.
        val interactionSource = remember { MutableInteractionSource() }
        // Passing null indication draws no ripple or highlight when the element is pressed.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = true,
            role = null,
            onClickLabel = null
        ) { state.onCCBtnClick() }
    }
}
