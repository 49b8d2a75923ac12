/*
 * Forwards an author-name click to the listener, along with the feed index this action was built
 * for.
 */
package com.solroro.studio.components.space

private class SpaceFeedAuthorClickAction(
    private val uiState: SpaceUIState,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(name: String) {
        uiState.listener.onAuthorClick(index, name)
    }
}
