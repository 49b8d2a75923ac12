/*
 * Wraps one page of server comments, keeping its next-page cursor and converting each comment with
 * toModel.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.SpaceCommentsServerModel

class SpaceCommentsDomainModel(val serverModel: SpaceCommentsServerModel) {
    val nextCursor = serverModel.nextCursor
    val comments = serverModel.comments.map { it.toModel() }
}
