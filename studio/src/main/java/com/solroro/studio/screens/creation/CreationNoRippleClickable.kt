/*
 * Makes an element swallow taps with no ripple and no action.
 */
package com.solroro.studio.screens.creation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * composed gives each use its own remembered interaction source, since remember must run in a
 * composition.
 */
private fun Modifier.creationNoRippleClickable(): Modifier = composed {
    // indication = null removes the ripple, and NoOpClick makes the click do nothing.
    this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = NoOpClick(),
    )
}
