/*
 * Serializable request body: names, a nullable device id and a JSON input.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class OfferExperimentRequestBodyModel(
    val names: String,
    @EncodeDefault
    val input: JsonObject = JsonObject(emptyMap()),
    val deviceId: String?
)
