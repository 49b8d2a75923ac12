/*
 * Deserializes a response holding a map of string keys to raw JSON elements, and converts it into
 * the domain model.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ExperienceFilterConfigDomainModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
class ExperienceFilterConfigResponseServerModel(
    private val experienceFilterConfig: HashMap<String, JsonElement>
) {
    /**
     * Each value stays a raw JsonElement; nothing here parses or checks any entry.
     */
    fun toModel() = ExperienceFilterConfigDomainModel(
        serverModel = experienceFilterConfig
    )
}
