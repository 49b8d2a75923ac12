/*
 * Pairs a delete callback with one post, passing the raw post rather than its display wrapper, as
 * a no-argument click handler.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import com.solroro.studio.models.domain.SpacePostDomainModel

class CommentDeleteClickAction(
    private val onCommentDeleteBtn: (SpacePostDomainModel) -> Unit,
    private val commentPost: SpacePostDomainModel,
) : () -> Unit {
    override fun invoke() = onCommentDeleteBtn(commentPost)
}
