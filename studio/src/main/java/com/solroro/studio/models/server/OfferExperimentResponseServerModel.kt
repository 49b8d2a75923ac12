/*
 * Decodes a server reply, keeping both result and errors as untyped JSON objects.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class OfferExperimentResponseServerModel(
    val result: JsonObject,
    val errors: JsonObject
)
