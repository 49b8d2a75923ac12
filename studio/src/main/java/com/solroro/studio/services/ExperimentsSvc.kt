/*
 * Fetches the "membership_price" price experiment for this device and stores the resulting
 * offering as JSON in local data. Any stored experiment is removed first, so every early return,
 * failed request or error response leaves nothing stored. The HTTP response is folded into an
 * APIResponse, and only its result moves on to the domain model. An empty offering id from the
 * server becomes the configured offering in the "REGULAR" group before saving.
 */
package com.solroro.studio.services

import android.util.Log

import com.solroro.studio.models.domain.OfferExperimentDomainModel
import com.solroro.studio.models.domain.OfferingPriceExperimentDataModel
import com.solroro.studio.models.server.OfferExperimentRequestBodyModel
import com.solroro.studio.models.server.OfferExperimentResponseServerModel
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExperimentsSvc: KoinComponent {
    val localDataSvc by inject<LocalDataSvc>()
    val apiSvc by inject<APISvc>()
    val analyticsSvc by inject<AnalyticsSvc>()
    val appConfigSvc by inject<AppConfigSvc>()

    /**
     * Startup does nothing beyond one experiment request, and it suspends until that request and
     * the save are finished.
     */
    suspend fun init() = requestExperimentInfo()

    suspend fun requestExperimentInfo() {
        localDataSvc.removeObject(LocalDataKey.ExperimentOffer)

        Log.v("EXPERIMENT_TAG", "requestExperimentInfo")

        val offeringId = "membership_price"

        // Without a device id there is no request, and the experiment key stays cleared from the
        // line above.
        val deviceId = analyticsSvc.getDeviceId() ?: return
        val requestBodyModel = OfferExperimentRequestBodyModel(names = offeringId, deviceId = deviceId)

        // Network failures yield code 0; unparsable error bodies yield no error object
        val response: APIResponse<OfferExperimentResponseServerModel> = try {
            // Thrown exceptions, such as network failures, land in the outer catch and become
            // status code 0.
            val serverResponse = apiSvc.api.execExperiment(requestBodyModel)
            val code = serverResponse.code()
            if (serverResponse.isSuccessful) {
                APIResponse(serverResponse.body(), null, code)
            } else {
                try {
                    // A null error body or JSON that cannot be parsed lands in the inner catch and
                    // gives a response with no error object.
                    val error = Json.decodeFromString(ResponseError.serializer(), serverResponse.errorBody()!!.string())
                    APIResponse(null, error, code)
                } catch (e: Exception) {
                    APIResponse(null, null, code)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            APIResponse(null, null, 0)
        }

        // Result is null for each failure path above, and for a successful call with an empty
        // body.
        val experimentModel = response.result ?: run {
            Log.v("EXPERIMENT_TAG", "ERROR!! result is null")
            return
        }

        val offerExperimentModel = OfferExperimentDomainModel(offeringId, experimentModel)
        val offeringPriceExperimentModel = offerExperimentModel.data
        // Saves only when the domain model reports no error and carries data.
        if (offerExperimentModel.error == null && offeringPriceExperimentModel != null) {

            // A null or empty offering id is replaced by the configured id in group "REGULAR", so
            // the stored model always has an offering id.
            if (offeringPriceExperimentModel.offeringId.isNullOrEmpty()) {
                offeringPriceExperimentModel.offeringId = appConfigSvc.offeringId
                offeringPriceExperimentModel.experimentGroup = "REGULAR"
            }
            Log.v("EXPERIMENT_TAG", "offerExperimentId: ${offeringPriceExperimentModel.offeringId}, group: ${offeringPriceExperimentModel.experimentGroup}")

            localDataSvc.saveString(LocalDataKey.ExperimentOffer, Json.encodeToString<OfferingPriceExperimentDataModel>(offeringPriceExperimentModel))
        } else {
            Log.v("EXPERIMENT_TAG", "ERROR!! offerExperimentModel error")
        }
    }

}
