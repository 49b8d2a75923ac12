/*
 * Holds an optional callback for adding a comment, null until something assigns it.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import com.solroro.studio.models.domain.SpacePostDomainModel

class SpaceCommentsFeedViewController {
    var addNewComment: ((SpacePostDomainModel) -> Unit)? = null
}
