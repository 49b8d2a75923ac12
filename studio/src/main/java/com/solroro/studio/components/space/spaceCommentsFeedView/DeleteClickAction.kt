/*
 * Binds one post to a delete callback. Unlike the other actions, it passes the raw
 * SpacePostDomainModel rather than its CommentDataModel wrapper.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import com.solroro.studio.models.domain.SpacePostDomainModel

class DeleteClickAction(
    private val onCommentDeleteBtn: (SpacePostDomainModel) -> Unit,
    private val commentPost: SpacePostDomainModel
): () -> Unit {

    override fun invoke() {
        onCommentDeleteBtn(commentPost)
    }
}
