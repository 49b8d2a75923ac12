/*
 * Makes any element a tap target that calls the listener's main-author handler, without showing a
 * ripple.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Clickable without ripple indication; opens the main author on click. */
fun Modifier.noRippleClickableMainAuthor(listener: SpaceCommentsRepliesUIState.Listener) = composed {
    // Inside composed, each element remembers its own interaction source across recompositions,
    // and indication = null suppresses the visual feedback.
    this.clickable(
        interactionSource = remember{ MutableInteractionSource() },
        indication = null,
        onClick = MainAuthorClick(listener),
    )
}
