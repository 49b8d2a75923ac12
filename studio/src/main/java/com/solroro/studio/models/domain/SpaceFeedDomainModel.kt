/*
 * Turns one server feed page into domain posts with toModel, passing the next-page cursor through
 * unchanged.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.SpaceFeedServerModel

class SpaceFeedDomainModel(serverModel: SpaceFeedServerModel) {
    val nextCursor = serverModel.nextCursor
    val posts = serverModel.spacePosts.map {
        it.toModel()
    }
}
