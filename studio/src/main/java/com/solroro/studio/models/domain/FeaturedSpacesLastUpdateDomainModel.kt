/*
 * Converts the optional server last-update value to a LocalDateTime, leaving lastUpdateDate null
 * when the server sends none.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.FeaturedSpacesLastUpdateServerModel
import com.solroro.studio.utils.toLocalDateTime
import java.time.LocalDateTime

class FeaturedSpacesLastUpdateDomainModel(serverModel: FeaturedSpacesLastUpdateServerModel) {
    val lastUpdateDate: LocalDateTime? = serverModel.lastUpdate?.toLocalDateTime()
}
