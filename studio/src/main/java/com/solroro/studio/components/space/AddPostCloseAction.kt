/*
 * Adapts the listener's onAddPostClose into a plain no-argument function value.
 */
package com.solroro.studio.components.space

private class AddPostCloseAction(private val listener: SpaceUIState.Listener) : () -> Unit {
    override fun invoke() {
        listener.onAddPostClose()
    }
}
