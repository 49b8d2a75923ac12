package com.solroro.studio.components.space

/**
 * Wraps the listener so the cancel callback is a single stable object holding only that listener.
 */
private class PostMethodSelectorCancelAction(private val listener: SpaceUIState.Listener) : () -> Unit {
    override fun invoke() {
        listener.onPostMethodSelectorCancel()
    }
}
