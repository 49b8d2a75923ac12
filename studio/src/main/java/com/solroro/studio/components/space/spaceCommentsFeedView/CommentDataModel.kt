/*
 * Wraps one space post with the flags a comment row needs: whether to show delete and whether it
 * is the root.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import com.solroro.studio.models.domain.SpacePostDomainModel

class CommentDataModel(
    val original: SpacePostDomainModel,
    val showDeleteButton: Boolean,
    val isRoot: Boolean = false,
)
