/*
 * Decodes a response wrapping one author and converts it to the domain model.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SpaceAuthorDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SpaceAuthorResponseServerModel(
    val author: SpaceAuthorServerModel,
) {
    fun toModel(): SpaceAuthorDomainModel  {
        // Hands the whole wrapper, not just author, to the domain constructor.
        return SpaceAuthorDomainModel(this)
    }
}
