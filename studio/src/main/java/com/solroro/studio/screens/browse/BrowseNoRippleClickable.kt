/*
 * Builds a click modifier with no press indication that, on tap, reports a filter-button click to
 * the screen listener and then asks it to show a dialog holding BrowseScreenDialogContent. invoke
 * opens a replace group, starts a trace event when tracing is active, and reads the composer's
 * remembered slot for an interaction source. On first composition it creates and stores one. It
 * attaches clickable with that source, then ends the trace and the group before returning.
 */
package com.solroro.studio.screens.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Ripple-free click modifier for the filter button: notifies the listener and opens the filter dialog.
class BrowseNoRippleClickable(
    private val uiState: BrowseUIState
) : Function3<Modifier, androidx.compose.runtime.Composer, Int, Modifier> {

    override fun invoke(
        modifier: Modifier,
        composer: androidx.compose.runtime.Composer,
        index: Int
    ): Modifier {
        // This group must be closed before every return; each branch calls endReplaceGroup just
        // before returning.
        composer.startReplaceGroup(1918796906)
        // The matching traceEventEnd sits behind the same check, so start and end are only emitted
        // together.
        if (isTraceInProgress()) {
            traceEventStart(
                1918796906,
                index,
                -1,
                "com.solroro.studio.utils.compose.modifiers.noRippleClickable.<anonymous> (noRippleClickable.kt:9)"
            )
        }
        // The remembered slot keeps one interaction source across recompositions; Empty means
        // nothing has been stored yet.
        val interactionSource = composer.rememberedValue()
        if (interactionSource === androidx.compose.runtime.Composer.Companion.Empty) {
            val interactionSourceNew = MutableInteractionSource()
            // Storing the new source makes later recompositions take the else branch and reuse it.
            composer.updateRememberedValue(interactionSourceNew)
            // indication = null drops the visual press feedback, while presses are still sent to
            // the interaction source.
            val result = modifier.clickable(
                interactionSource = interactionSourceNew,
                indication = null
            ) {
                // The listener hears about the click before the dialog is requested, so it can
                // update filter state first.
                uiState.listener.onFilterBtnClick()
                uiState.listener.showDialogBoxWithContent(
                    content = composableLambdaInstance(
                        1337263049,
                        true,
                        BrowseScreenDialogContent(uiState)
                    ) as @Composable () -> Unit
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            composer.endReplaceGroup()
            return result
        } else {
            // The cast relies on this slot holding the MutableInteractionSource stored on first
            // composition.
            val result = modifier.clickable(
                interactionSource = interactionSource as MutableInteractionSource,
                indication = null
            ) {
                uiState.listener.onFilterBtnClick()
                uiState.listener.showDialogBoxWithContent(
                    content = composableLambdaInstance(
                        1337263049,
                        true,
                        BrowseScreenDialogContent(uiState)
                    ) as @Composable () -> Unit
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            composer.endReplaceGroup()
            return result
        }
    }
}
