/*
 * Adapts the listener's onAddCaptionCancel into a plain no-argument function value.
 */
package com.solroro.studio.components.space

private class AddCaptionCancelAction(private val listener: SpaceUIState.Listener) : () -> Unit {
    override fun invoke() {
        listener.onAddCaptionCancel()
    }
}
