/*
 * Builds a Compose modifier that makes an element clickable with no visual indication, so the
 * element takes its taps itself.
 */
package com.solroro.studio.screens.creation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

// ripple 없이 탭을 소비하는 클릭 모디파이어; onClick은 no-op이다.
internal fun Modifier.noRippleClickable(): Modifier = composed {
    // composed runs this block for each element that uses the modifier, and remember keeps one
    // interaction source per element across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = NoOpClick(),
    )
}
