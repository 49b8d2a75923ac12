/*
 * Runs the promo-code redemption flow. start opens the scan screen and stores a completion
 * callback. checkPromo normalises a code and delegates to redeemPromoCode, which validates the
 * format, reads an experiment group from local storage, calls the API, logs analytics and maps the
 * reply to a PromoCheckStatus. Codes rejected as not found or already used are cached per
 * instance, so a repeated scan returns AlreadyChecked without a network call. onSuccess hands the
 * result to the stored callback and pops the scan screen, so start must run first for the callback
 * to fire.
 */
package com.solroro.studio.services.redeemPromoFlow

import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.OfferingPriceExperimentDataModel
import com.solroro.studio.models.domain.RedeemPromoType
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APISvc
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RedeemPromoFlowSvc : KoinComponent {
    private val navigationSvc by inject<NavigationSvc>()
    private val localDataSvc by inject<LocalDataSvc>()
    private val apiSvc by inject<APISvc>()
    private val analyticsSvc by inject<AnalyticsSvc>()
    private val dialogBoxSvc by inject<DialogBoxSvc>()

    /**
     * Keyed by the uppercased code, this holds only NotFound and UsedCode results and lives as
     * long as this service instance.
     */
    private val checkedBarcodes = mutableMapOf<String, RedeemPromoFlowResult>()

    /**
     * Set by start and cleared after its first invocation in onSuccess, so one start yields at
     * most one callback.
     */
    private var onFlowEnd : ((RedeemPromoFlowResult) -> Unit)? = null
    private var redeemedCode : String? = null

    fun start(onEnd: (RedeemPromoFlowResult) -> Unit, useAnimations: Boolean = true) {
        if (useAnimations) {
            navigationSvc.navigate(ScreenRoute.RedeemPromoScan)
        } else {
            navigationSvc.navigate(ScreenRoute.RedeemPromoScan, transition = NavigationTransition.Identity)
        }
        this.onFlowEnd = onEnd
    }

    suspend fun checkPromo(inputPromoCode: String) : RedeemPromoFlowResult {
        // Uppercasing lets "ab12cd34" hit the cached key "AB12CD34" and pass the uppercase-only
        // pattern in redeemPromoCode.
        val promoCode = inputPromoCode.uppercase()
        val alreadyChecked = checkedBarcodes[promoCode]
        if (alreadyChecked != null) {
            // A new result wraps the cached one, so callers can tell a repeat scan from a first
            // check.
            return RedeemPromoFlowResult(PromoCheckStatus.AlreadyChecked(alreadyChecked), promoCode = promoCode)
        }

        val result = redeemPromoCode(promoCode)
        // Only remember codes that are definitively unusable, so other failures can be retried
        if (result.status == PromoCheckStatus.NotFound || result.status == PromoCheckStatus.UsedCode) {
            checkedBarcodes[promoCode] = result
        }

        return result
    }

    fun onSuccess(promo: String, redeemResult: RedeemPromoFlowResult) {
        this.redeemedCode = promo
        this.onFlowEnd?.invoke(redeemResult)
        this.onFlowEnd = null
        this.navigationSvc.pop(ScreenRoute.RedeemPromoScan.createDestination(), true, NavigationTransition.Identity)
    }

    companion object {
        const val promoLength = 8
    }

    suspend fun redeemPromoCode(code: String): RedeemPromoFlowResult {
        // The code must be exactly promoLength (8) uppercase letters or digits. Anything else,
        // such as "AB12-CD3", fails locally as UnknownError without an API call and is not cached.
        if (!code.matches(Regex("^[A-Z0-9]{$promoLength}$"))) {
            return RedeemPromoFlowResult(PromoCheckStatus.UnknownError, promoCode = code)
        }

        val experimentDataString = localDataSvc.getString(LocalDataKey.ExperimentOffer)
        // An empty stored string means there is no experiment. JSON that fails to decode is also
        // treated as none, so the request goes out with a null group instead of failing.
        val data = when (experimentDataString) {
            "" -> null
            else -> {
                try {
                    Json.decodeFromString<OfferingPriceExperimentDataModel?>(experimentDataString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

        val eligibleGroup = data?.experimentGroup

        val response = apiSvc.safeApiCall {
            apiSvc.api.redeemPromoCode(code = code, experimentGroup = eligibleGroup)
        }

        // Any API error ends the flow here. Only NOT_FOUND and MEMBERSHIP_PROMO_USED map to the
        // statuses that checkPromo caches.
        response.error?.let { error  ->
            analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.redeem_promo_error(code = code))
            return when (error.code) {
                "NOT_FOUND" -> RedeemPromoFlowResult(PromoCheckStatus.NotFound, promoCode = code)
                "MEMBERSHIP_PROMO_USED" -> RedeemPromoFlowResult(PromoCheckStatus.UsedCode, promoCode = code)
                else -> RedeemPromoFlowResult(PromoCheckStatus.UnknownError, promoCode = code)
            }
        }

        // A response with neither an error nor a usable result counts as an unknown error.
        val promo = response.result?.toModel()
        if (promo == null) {
            analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.redeem_promo_error(code = code))
            return RedeemPromoFlowResult(PromoCheckStatus.UnknownError, promoCode = code)
        }

        // Success requires the payload each type needs: a membership id for Subscription, and a
        // non-empty offering for the offering and free-trial types.
        val isSuccess = when (promo.type) {
            null -> false
            RedeemPromoType.Subscription -> promo.membershipId != null
            RedeemPromoType.SubscriptionOffering -> !promo.offering.isNullOrEmpty()
            RedeemPromoType.FreeTrial -> !promo.offering.isNullOrEmpty()
        }

        if (isSuccess) {
            // The type is non-null here because a null type makes isSuccess false.
            analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.redeem_promo_success(code = code, type = promo.type!!.value))
            return RedeemPromoFlowResult(status = PromoCheckStatus.Success, type = promo.type, offering = promo.offering, promoCode = code, eligibleJoiningGift = promo.eligibleJoiningGift)
        }

        // A known type missing its payload is logged and reported as UnknownError, so checkPromo
        // leaves it uncached and it can be retried.
        analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.redeem_promo_error(code = code))
        return RedeemPromoFlowResult(PromoCheckStatus.UnknownError, promoCode = code)
    }
}
