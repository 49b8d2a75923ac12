/*
 * Serializable filter button with a name, an optional avatar, and its values kept as raw JSON
 * elements.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
class ExperienceFilterButtonServerModel(
    val name: String,
    val avatar: String?,
    val values: List<JsonElement>
)
