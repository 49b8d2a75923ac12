/*
 * Decodes the server's list of paper backgrounds.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.PaperBackgroundsDomainModel
import kotlinx.serialization.Serializable

@Serializable
class PaperBackgroundsServerModel(
    val paperBackgrounds: List<PaperBackground>
) {
    /**
     * Passes this whole object, not only its list, to the domain model.
     */
    fun toModel() = PaperBackgroundsDomainModel(this)
}
