/*
 * Serializable request body holding a page number, an optional map of JSON value lists per key,
 * optional search text and an artworks flag.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
class FilteredExperienceRequestBody(
    val page: Int,
    val filter: HashMap<String, List<JsonElement>>?,
    val search: String?,
    val artworks: Boolean
)
