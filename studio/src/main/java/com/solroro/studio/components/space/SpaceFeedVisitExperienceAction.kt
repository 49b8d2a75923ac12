/*
 * Tells the listener that the visit-experience action was chosen for the post at the stored index.
 */
package com.solroro.studio.components.space

private class SpaceFeedVisitExperienceAction(
    private val uiState: SpaceUIState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        uiState.listener.onVisitExperienceClick(index)
    }
}
