/*
 * Makes any element a tap target that calls the listener's send-text handler, without showing a
 * ripple.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Clickable without ripple indication; sends the text on click. */
fun Modifier.noRippleClickableSendText(listener: SpaceCommentsRepliesUIState.Listener) = composed {
    // Inside composed, each element remembers its own interaction source, and indication = null
    // suppresses the ripple; taps go to SendTextClick.
    this.clickable(
        interactionSource = remember{ MutableInteractionSource() },
        indication = null,
        onClick = SendTextClick(listener),
    )
}
