/*
 * Adds click handling with no press indication and passes each click to an optional end-icon
 * callback. When the callback is null, the element still consumes clicks and does nothing.
 */
package com.solroro.studio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

// Click handling without a ripple indication
internal fun Modifier.endIconClickable(onEndIconClick: (() -> Unit)?): Modifier {
    return this.composed {
        clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onEndIconClick?.invoke() }
        )
    }
}
