package com.solroro.studio.components.space

/**
 * Holds the cancel callback so it can be passed where a plain no-argument function is expected.
 */
private class PostMethodSelectorCancelAction(
    private val onCancel: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCancel()
    }
}
