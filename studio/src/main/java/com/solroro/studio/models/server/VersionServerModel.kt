/*
 * Serializable holder of a mutable status string, convertible to VersionDomainModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.VersionDomainModel
import kotlinx.serialization.Serializable

@Serializable
data class VersionServerModel(
    var status: String
) {
    /**
     * Hands this whole object to the VersionDomainModel constructor.
     */
    fun toModel(): VersionDomainModel {
        return VersionDomainModel(this)
    }
}
