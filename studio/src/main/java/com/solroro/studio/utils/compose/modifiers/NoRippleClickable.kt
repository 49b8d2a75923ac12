/*
 * Makes an element clickable without any pressed-state indication, so taps run onClick with no
 * ripple.
 */
package com.solroro.studio.utils.compose.modifiers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    return composed {
        clickable(
            interactionSource = remember {
                MutableInteractionSource()
            },
            indication = null // 이게 핵심!
        ) {
            onClick()
        }
    }
}
