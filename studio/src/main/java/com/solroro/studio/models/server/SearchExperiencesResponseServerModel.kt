/*
 * Serializable search response with nullable experience and alternative lists plus a hasMore flag.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.FilteredExperiencesDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SearchExperiencesResponseServerModel(
    val experiences: List<ExperienceListItemServerModel>?,
    val alternatives: List<ExperienceListItemServerModel>?,
    val hasMore: Boolean,
) {
    /**
     * Passes this object whole to the domain constructor, so null lists reach it unconverted.
     */
    fun toModel(): FilteredExperiencesDomainModel {
        return FilteredExperiencesDomainModel(this)
    }
}
