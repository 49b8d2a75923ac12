/*
 * Wraps one experience and an optional bookmark flag, and toModel merges both into one domain
 * model.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ExperienceDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SingleExperienceServerModel(
    val experience: ExperienceServerModel,
    private val isBookmarked: Boolean?
) {
    fun toModel() : ExperienceDomainModel {
        return ExperienceDomainModel(
            this.experience
        ).apply {
            // A missing bookmark flag becomes false, so the domain model never holds null here.
            isBookmarked = this@SingleExperienceServerModel.isBookmarked ?: false
        }
    }
}
