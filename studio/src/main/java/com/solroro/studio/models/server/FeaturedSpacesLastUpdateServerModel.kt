/*
 * Serializable server payload giving when featured spaces last changed, as an optional raw string,
 * converted to the domain model by toModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.FeaturedSpacesLastUpdateDomainModel
import kotlinx.serialization.Serializable

@Serializable
class FeaturedSpacesLastUpdateServerModel(
    val lastUpdate: String?
) {
    fun toModel() = FeaturedSpacesLastUpdateDomainModel(this)
}
