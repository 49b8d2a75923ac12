/*
 * Makes the element clickable with no visual press feedback and forwards each click to an optional
 * start-icon callback. When the callback is null, the area still takes clicks but nothing runs.
 */
package com.solroro.studio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

// Click handling without a ripple indication
internal fun Modifier.startIconClickable(onStartIconClick: (() -> Unit)?): Modifier {
    return this.composed {
        clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onStartIconClick?.invoke() }
        )
    }
}
