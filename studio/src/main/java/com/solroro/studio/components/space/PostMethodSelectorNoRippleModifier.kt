/*
 * Builds a clickable modifier that shows no indication and runs the cancel callback on click. The
 * work sits inside a Compose replace group, which remembers one interaction source across
 * recompositions, attaches the click and then closes the group. Trace events bracket it only while
 * tracing is active.
 */
package com.solroro.studio.components.space

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

private class PostMethodSelectorNoRippleModifier(
    private val onCancel: () -> Unit,
) : Function3<Modifier, Composer, Int, Modifier> {
    override fun invoke(composedModifier: Modifier, composer: Composer, i: Int): Modifier {
        composer.startReplaceGroup(1918796906)
        if (isTraceInProgress()) {
            traceEventStart(
                1918796906,
                i,
                -1,
                "com.solroro.studio.utils.compose.modifiers.noRippleClickable.<anonymous> (noRippleClickable.kt:9)"
            )
        }
        // On first composition the remembered slot holds Composer.Empty, so a new
        // MutableInteractionSource is created and stored, and later recompositions reuse that same
        // instance.
        var cancel = composer.rememberedValue()
        if (cancel == Composer.Companion.Empty) {
            cancel = MutableInteractionSource()
            composer.updateRememberedValue(cancel)
        }
        // Passing null as indication removes the ripple, and each call wraps onCancel in a new
        // PostMethodSelectorCancelAction.
        val result = composedModifier.clickable(
            interactionSource = cancel as MutableInteractionSource,
            indication = null,
            onClick = PostMethodSelectorCancelAction(onCancel)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return result
    }
}
