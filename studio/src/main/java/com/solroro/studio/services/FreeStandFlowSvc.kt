/*
 * Runs a gift-stand claim flow. start saves the back and skip flags, opens the thanks-with-gift
 * screen with a horizontal slide, and stores a callback that onFinish later calls with a cancelled
 * flag. sendStandRequest nests the address fields under a shipping object, posts it through the
 * API service, and turns a success, an error body or a thrown exception into one APIResponse. The
 * analytics event and the membership update happen only when that response carries an order id;
 * otherwise the method throws.
 */
package com.solroro.studio.services

import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.server.GiftOrderServerModel
import com.solroro.studio.screens.freeStand.address.model.AddressField
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FreeStandFlowSvc : KoinComponent {

    private val navigationSvc: NavigationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val apiSvc: APISvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()

    var canGoBack = false
    var showSkipButton = false
    private var onFlowEnd: ((cancelled: Boolean) -> Unit)? = null

    fun start(
        canGoBack: Boolean,
        onEnd: (cancelled: Boolean) -> Unit,
        showSkipButton: Boolean
    ) {
        this.canGoBack = canGoBack
        this.showSkipButton = showSkipButton
        navigationSvc.navigate(
            ScreenRoute.SubscribeThanksWithGift,
            transition = NavigationTransition.SlideHorizontally
        )
        // The callback is stored only here, so calling onFinish before start does nothing.
        this.onFlowEnd = onEnd
    }

    fun onFinish(cancelled: Boolean = false) {
        // The callback is not cleared after it runs, so calling this again calls it again.
        this.onFlowEnd?.invoke(cancelled)
    }

    /**
     * Claims the gift stand with the given shipping address and returns the created order id.
     */
    suspend fun sendStandRequest(addressFields: List<AddressField>): String {
        val body = JsonObject(
            mapOf(
                "shipping" to JsonObject(
                    addressFields.associate {
                        // Each field becomes one key; if two fields share a serverFieldKey,
                        // associate keeps the data of the last one.
                        it.serverFieldKey to JsonPrimitive(it.actualData)
                    }
                )
            )
        )

        // A failed call is logged and treated as a response without result
        val result = try {
            apiSvc.api.claimGift(body)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        val response: APIResponse<GiftOrderServerModel> = if (result == null) {
            // A code of 0 means no HTTP response arrived, because the call threw.
            APIResponse(null, null, 0)
        } else {
            val code = result.code()
            if (result.isSuccessful) {
                val resultBody = result.body()
                if (resultBody != null) APIResponse(resultBody, null, code) else APIResponse(null, null, code)
            } else {
                try {
                    // A missing or unreadable error body ends in the catch below and gives a
                    // response with only the code.
                    val error = Json.decodeFromString(ResponseError.serializer(), result.errorBody()!!.string())
                    APIResponse(null, error, code)
                } catch (e: Exception) {
                    APIResponse(null, null, code)
                }
            }
        }

        // Only a successful response with a body can supply an id; error and exception cases leave
        // it null.
        val clientOrderId = response.result?.toModel()?.id

        // Every case without an id, including a success with a null body, throws, so callers
        // either get an order id or an exception.
        if (clientOrderId == null) {
            throw Exception("ClaimGift API Error")
        }

        analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.joining_gift_requested())
        // The membership update runs only after a claim returns an order id.
        authenticationSvc.updateUserMembership(true, true, false)

        return clientOrderId
    }
}
