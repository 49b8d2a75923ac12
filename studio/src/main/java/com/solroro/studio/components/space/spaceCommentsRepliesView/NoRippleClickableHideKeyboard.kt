/*
 * Makes any element a tap target that hides the keyboard, without showing a ripple.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Clickable without ripple indication; hides the keyboard on click. */
fun Modifier.noRippleClickableHideKeyboard(uiState: SpaceCommentsRepliesUIState) = composed {
    // Inside composed, each element remembers its own MutableInteractionSource, and indication =
    // null turns the ripple off; the click goes to HideKeyboardClick.
    this.clickable(
        interactionSource = remember{ MutableInteractionSource() },
        indication = null,
        onClick = HideKeyboardClick(uiState),
    )
}
