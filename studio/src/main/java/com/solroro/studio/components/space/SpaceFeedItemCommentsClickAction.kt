/*
 * Captures one feed post, so a click handler that takes no arguments can still pass that post to
 * the comments handler.
 */
package com.solroro.studio.components.space

import com.solroro.studio.models.domain.SpacePostDomainModel

private class SpaceFeedItemCommentsClickAction(
    private val onCommentsButtonClick: (SpacePostDomainModel) -> Unit,
    private val feedItem: SpacePostDomainModel
) : () -> Unit {
    override fun invoke() {
        onCommentsButtonClick(feedItem)
    }
}
