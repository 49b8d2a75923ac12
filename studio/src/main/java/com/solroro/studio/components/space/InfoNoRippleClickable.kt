/*
 * Builds a modifier that calls the listener's onInfoClick on tap and shows no ripple. composed
 * gives each element a composition context, which remember needs to keep one
 * MutableInteractionSource per element.
 */
package com.solroro.studio.components.space

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

private fun Modifier.infoNoRippleClickable(listener: SpaceUIState.Listener): Modifier =
    composed {
        this.clickable(
            onClick = { listener.onInfoClick() },
            indication = null,
            interactionSource = remember { MutableInteractionSource() },
        )
    }
