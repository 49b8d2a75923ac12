/*
 * Reports a click on the feed item at the stored index to the listener.
 */
package com.solroro.studio.components.space

private class SpaceFeedItemClickAction(
    private val uiState: SpaceUIState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        uiState.listener.onItemClick(index)
    }
}
