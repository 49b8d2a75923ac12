/*
 * Wraps a cancel callback as a function object; the secondary constructor binds it to the
 * listener's selector cancel handler.
 */
package com.solroro.studio.components.space

private class PostMethodSelectorCancelAction(
    private val onCancel: () -> Unit,
) : () -> Unit {
    constructor(listener: SpaceUIState.Listener) : this(listener::onPostMethodSelectorCancel)

    override fun invoke() {
        onCancel()
    }
}
