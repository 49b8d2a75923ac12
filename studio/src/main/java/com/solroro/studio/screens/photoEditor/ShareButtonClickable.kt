/*
 * Builds a modifier that makes an element clickable and forwards each click to
 * PhotoEditorViewModel.onShareBtnClick through ShareButtonClick. It runs inside composition. It
 * opens a replaceable group, keeps one remembered MutableInteractionSource in that group's slot,
 * and closes the group before returning.
 */
package com.solroro.studio.screens.photoEditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class ShareButtonClickable(private val viewModel: PhotoEditorViewModel) : Function3<Modifier, Composer, Int, Modifier> {

    override fun invoke(
        modifier: Modifier,
        composer: Composer,
        changed: Int
    ): Modifier {

        composer.startReplaceGroup(1918796906)

        if (isTraceInProgress()) {
            traceEventStart(
                1918796906,
                changed,
                -1,
                "com.solroro.studio.utils.compose.modifiers.noRippleClickable.<anonymous> (noRippleClickable.kt:9)"
            )
        }

        // On the first composition the slot holds Composer.Empty, so a new source is created and
        // stored. Later recompositions at this group get the same instance back, which keeps its
        // interaction state.
        var interactionSource = composer.rememberedValue()

        if (interactionSource === Composer.Empty) {
            interactionSource = MutableInteractionSource()
            composer.updateRememberedValue(interactionSource)
        }

        // With indication set to null, no ripple or other press feedback is drawn, while the click
        // itself still reaches the view model.
        val result = modifier.clickable(
            interactionSource = interactionSource as MutableInteractionSource,
            indication = null,
            enabled = true,
            onClickLabel = null,
            role = null,
            onClick = ShareButtonClick(viewModel)
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }

        // Closes the group opened by startReplaceGroup; the remembered slot read above belongs to
        // that group.
        composer.endReplaceGroup()

        return result
    }
}
