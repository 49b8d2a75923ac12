/*
 * Pulls one experiment's entry, chosen by experimentKey, out of a keyed server response. The
 * result entry is decoded into a typed model, and the matching error is kept as raw JSON.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.OfferExperimentResponseServerModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

@Serializable
class OfferExperimentDomainModel(
    val experimentKey: String,
    val serverModel: OfferExperimentResponseServerModel,
) {
    /**
     * A missing key gives null, and an entry whose JSON does not fit the model makes the decode
     * throw during construction.
     */
    val data: OfferingPriceExperimentDataModel? =
        serverModel.result[experimentKey]?.let {
            Json.decodeFromJsonElement<OfferingPriceExperimentDataModel>(it)
        }
    val error: JsonElement? = serverModel.errors[experimentKey]
}
