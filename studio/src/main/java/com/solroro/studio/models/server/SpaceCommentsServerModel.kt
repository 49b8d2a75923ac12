/*
 * A serializable page of comments, each reusing the post model, with an optional cursor.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SpaceCommentsDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SpaceCommentsServerModel(
    val comments: List<SpacePostServerModel>,
    val nextCursor: String?
) {
    fun toModel() = SpaceCommentsDomainModel(this)
}
