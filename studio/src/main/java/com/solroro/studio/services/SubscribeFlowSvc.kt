/*
 * Runs the subscription purchase flow on top of RevenueCat: it opens the subscribe screen, picks
 * which offering to load, makes sure RevenueCat knows the signed-in user, buys a package and then
 * registers the purchase with the app's own API. The offering id is chosen in this order: a promo
 * offering if one is given, then an experiment offering stored in local data, then the app config
 * default. A purchase runs as tryPurchase, then getOfferingPackage, checkRCUserLoggedIn,
 * makePurchase and handlePaymentResult. handlePaymentResult sets membership, which
 * onSubscribeSuccess then reads to choose the next screen. The callbacks passed to start are kept
 * until the flow ends or the user subscribes.
 */
package com.solroro.studio.services

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log

import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.OfferingPriceExperimentDataModel
import com.solroro.studio.models.domain.RedeemPromoType
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.screens.subscribe.OfferingPackageInfo
import com.solroro.studio.screens.subscribe.SubscribeUIState.PaymentResult
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowResult
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.purchaseWith

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the state of one subscribe flow at a time; each call to start overwrites the referrer, the
 * flags and the callbacks from any earlier call.
 */
class SubscribeFlowSvc(val context: Context) : KoinComponent {
    private val navigationSvc: NavigationSvc by inject()

    private val apiSvc: APISvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    val appConfigSvc: AppConfigSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val freeStandFlowSvc: FreeStandFlowSvc by inject()

    /**
     * Read by the subscribe screen side and set on every start call, so it resets to false unless
     * the caller asks for it.
     */
    var autoShowRedeemCodeScreen: Boolean = false
    /**
     * Called once by onFinish and then cleared, so a second onFinish pops the screen without
     * calling the caller again.
     */
    private var onFlowEnd: ((Boolean) -> Unit)? = null
    private var onUserSubscribed: (() -> Unit)? = null
    enum class Membership { NotMember, Member, GiftEligibleMember }
    /**
     * Taken from the signed-in user when the service is built; after that only
     * updateUserMembership changes it, after the backend accepts a purchase.
     */
    var membership: Membership = authenticationSvc.currentUserDomainModel?.membershipType ?: Membership.NotMember
        private set

    var startReferrer = SubscribeFlowStartReferrer.Unknown


    /**
     * Decodes the experiment offering cached under LocalDataKey.ExperimentOffer on every call,
     * with no caching in memory. It returns null when nothing is stored, when the JSON holds null,
     * or when decoding throws, in which case the stack trace is printed.
     */
    fun getExperimentOfferModel(): OfferingPriceExperimentDataModel? {
        var model: OfferingPriceExperimentDataModel? = null

        val localData = localDataSvc.getString(LocalDataKey.ExperimentOffer)
        if (localData != "") {
            try {
                model = Json.decodeFromString(OfferingPriceExperimentDataModel.serializer().nullable, localData)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return model
    }

    /**
     * Records the referrer and the callbacks, then navigates to the subscribe route. The referrer
     * is later sent with the subscribe_success analytics event.
     */
    fun start(
        referrer: SubscribeFlowStartReferrer,
        onSubscribed: (() -> Unit)? = null,
        onEnd: ((Boolean) -> Unit)? = null,
        autoShowRedeemCodeScreen: Boolean = false
    ) {
        this.startReferrer = referrer
        this.navigationSvc.navigate(ScreenRoute.Subscribe)

        this.autoShowRedeemCodeScreen = autoShowRedeemCodeScreen
        this.onFlowEnd = onEnd

        this.onUserSubscribed = onSubscribed
    }

    fun getBackgroundImages(): List<Uri>? {
        val files = context.assets.list("subscribe_screen_bg")
        val uris = files?.map { Uri.parse("file:///android_asset/subscribe_screen_bg/$it") }

        return uris
    }

    /**
     * Wraps the callback-based RevenueCat offerings call in a coroutine. The offering id is chosen
     * as promo, then experiment, then config, and the handler objects get the continuation along
     * with a two-decimal format string (4.5 would print as "4.50").
     */
    suspend fun getSubscriptionPackages(promoOffering: String? = null): List<OfferingPackageInfo> =
        suspendCoroutine { continuation ->
            val selectedOffering =
                promoOffering ?: getExperimentOfferModel()?.offeringId ?: appConfigSvc.offeringId
            val priceFormat = "%.2f"

            Purchases.sharedInstance.getOfferingsWith(
                onError = SubscriptionPackagesErrorHandler(continuation),
                onSuccess = OfferingsHandler(selectedOffering, continuation, this, priceFormat)
            )
        }

    /**
     * Opens the share-membership screen with the subscribe-flow toolbar, the same screen the
     * gift-eligible path in onSubscribeSuccess ends on.
     */
    fun continueWithShareMembership() {
        navigationSvc.navigate(ScreenRoute.ShareMembership, ShareMembershipNavParams(subscribeFlowToolbar = true))
    }

    /**
     * Pops the whole subscribe back stack, including the Subscribe destination itself, before
     * telling the caller whether to go forward.
     */
    fun onFinish(goForward: Boolean) {
        navigationSvc.pop(ScreenRoute.Subscribe.createDestination(), inclusive = true)
        onFlowEnd?.invoke(goForward)
        onFlowEnd = null
    }

    /**
     * Returns Failed with a localized body when no package matches or the RevenueCat login fails.
     * Otherwise the store result goes through handlePaymentResult, so a store Success becomes
     * Success only after the backend also accepts it.
     */
    suspend fun tryPurchase(
        activity: Activity?,
        redeemPromoFlowResult: RedeemPromoFlowResult? = null,
        onLoadingStateChange: (Boolean) -> Unit,
        selectedPackage: SubscriptionPackageName
    ): PaymentResult {
        val getOfferingPackageResult = getOfferingPackage(redeemPromoFlowResult, selectedPackage)

        // A missing package is logged as NO_PACKAGE_FOUND with the reason text from
        // getOfferingPackage, such as a logged-out user or a failed offerings load.
        val result = if (getOfferingPackageResult.offeringPackage == null) {
            analyticsSvc.log(
                CPXAnalyticsEvent.screen_subscribe.subscribe_error("NO_PACKAGE_FOUND", getOfferingPackageResult.description)
            )
            PaymentResult.Failed("SubscribeFailedBoxBody".getLocalized())
        } else {
            val userLoggedIn = checkRCUserLoggedIn()

            if (!userLoggedIn)
                PaymentResult.Failed("SubscribeFailedBoxBody".getLocalized())
            else {
                makePurchase(
                    activity,
                    getOfferingPackageResult.offeringPackage,
                    redeemPromoFlowResult?.promoCode
                ).let { paymentResult ->
                    handlePaymentResult(paymentResult)
                }
            }
        }

        return result
    }

    /**
     * Resumes false when no app user is signed in, and true when RevenueCat already has a
     * non-anonymous user. Only an anonymous RevenueCat session triggers a login with the app
     * user's raw id.
     */
    suspend fun checkRCUserLoggedIn(): Boolean = suspendCoroutine { continuation ->
        val currentUserDomainModel = authenticationSvc.currentUserDomainModel

        if (currentUserDomainModel == null) {
            continuation.resume(false)
        } else if (Purchases.sharedInstance.isAnonymous) {
            // RevenueCat has to know the app user before a purchase is made
            Purchases.sharedInstance.logInWith(
                currentUserDomainModel.id.rawValue,
                onError = RcUserLoginErrorHandler(continuation),
                onSuccess = RcUserLoginSuccessHandler(continuation)
            )
        } else {
            continuation.resume(true)
        }
    }

    /**
     * Sets the local membership before asking AuthenticationSvc to refresh the user's passes and
     * name, so onSubscribeSuccess can branch on it right away.
     */
    fun updateUserMembership(eligibleJoiningGift: Boolean) {
        membership = if (eligibleJoiningGift) Membership.GiftEligibleMember else Membership.Member
        authenticationSvc.updateUserMembership(
            refreshPasses = true,
            updateUserName = true,
            eligibleJoiningGift = eligibleJoiningGift
        )
    }

    /**
     * Calls the onSubscribed callback from start at once. The token refresh, the navigation and
     * onTokenUpdated run later in the given scope, one after another, so onTokenUpdated runs only
     * after the next screen has been requested.
     */
    fun onSubscribeSuccess(coroutineScope: CoroutineScope, onTokenUpdated: () -> Unit) {
        this.onUserSubscribed?.invoke()

        coroutineScope.launch {
            authenticationSvc.refreshToken()

            // GiftEligibleMember is set only by updateUserMembership, so this branch depends on
            // handlePaymentResult having validated the purchase first.
            if (membership == Membership.GiftEligibleMember) {
                // The free-stand flow can't be left backwards here, only skipped.
                freeStandFlowSvc.start(canGoBack = false, onEnd = {
                    navigationSvc.navigate(ScreenRoute.ShareMembership, ShareMembershipNavParams(subscribeFlowToolbar = true))
                }, showSkipButton = true)
            } else {
                navigationSvc.navigate(
                    ScreenRoute.SubscribeThanks.createDestination(),
                    NavigationTransition.SlideHorizontally
                )
            }
            onTokenUpdated()
        }
    }

    /**
     * Reports through the callback whether the offerings loaded, the ISO 8601 free-trial period of
     * the package (for example "P1W"), and its formatted full price. A missing trial, package or
     * offering gives empty strings. A null packageName falls back to Monthly.
     */
    fun getSubscriptionInfo(
        packageName : SubscriptionPackageName? = SubscriptionPackageName.Monthly ,
        callback: (Boolean, String, String) -> Unit
        ) {
        val selectedOffering = getExperimentOfferModel()?.offeringId ?: appConfigSvc.offeringId
        // Tags the RevenueCat customer with the environment before offerings are fetched;
        // getOfferingPackage sets the same attribute.
        val env = if (appConfigSvc.isDevEnvironment) "dev" else "prod"

        Purchases.sharedInstance.setAttributes(
            mapOf("environment" to env)
        )
        val selectedPackage = packageName?:SubscriptionPackageName.Monthly

        Purchases.sharedInstance.getOfferingsWith(
            onError = {
                callback(false, "", "")
            },
            onSuccess = { offeringsList ->

                try {
                    val offering = offeringsList[selectedOffering]
                    // Follows the package's free-trial phase; any null link along the chain makes
                    // this an empty string.
                    val index = offering?.get(selectedPackage.value)?.product?.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod?.iso8601 ?: ""
                    val price = offering?.get(selectedPackage.value)?.product?.subscriptionOptions?.defaultOffer?.fullPricePhase?.price?.formatted ?: ""

                    if (index == ""){
                        callback(true, "", price)
                    }else{
                        callback(true, index,price)
                    }

                } catch (e: Exception) {
                    // Unexpected errors while reading the offering are reported to Crashlytics as
                    // non-fatal, and the callback still gets a failure, so callers are always
                    // answered.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    callback(false, "", "")
                }
            }
        )
    }

    /**
     * Asks the API for a stored promo for the user; both a null code and an empty code come back
     * as null.
     */
    suspend fun getSavedPromo(): String? {
        val response = apiSvc.safeApiCall{ apiSvc.api.getUserAvailablePromo() }
        val code = response.result?.promo?.code
        val result = if (!code.isNullOrEmpty()) code else null

        return result
    }

    /**
     * Bridges getSubscriptionInfo's callback into a suspend call; the callback object gets the
     * continuation and decides the Boolean.
     */
    suspend fun checkIfGooglePlayUserEligibleForATrial(): Boolean = suspendCoroutine { continuation ->
        this.getSubscriptionInfo(callback = GooglePlayTrialCheckCallback(continuation))
    }

    /**
     * Always checks the Monthly package of the resolved offering. With no package the answer is
     * false.
     */
    suspend fun checkIfUserEligibleForTrial(redeemPromoFlowResult: RedeemPromoFlowResult?) : Boolean {
        val offeringPackageCheckResult = getOfferingPackage(redeemPromoFlowResult = redeemPromoFlowResult, selectedPackage = SubscriptionPackageName.Monthly)
        val offeringPackage = offeringPackageCheckResult.offeringPackage
        val result = if (offeringPackage == null)
            false
        else {

            val offeringHasTrail = offeringPackage.product.subscriptionOptions?.freeTrial != null
            // With no promo, or a FreeTrial or SubscriptionOffering promo, eligibility follows
            // whether the offering's package has a free trial; every other promo type counts as
            // eligible.
            if (redeemPromoFlowResult?.type == RedeemPromoType.FreeTrial ||
                        redeemPromoFlowResult?.type == RedeemPromoType.SubscriptionOffering ||
                        redeemPromoFlowResult == null)
                offeringHasTrail
            else true
        }

        return result
    }

    /**
     * Only a store Success is checked with the backend; Cancelled and Failed results pass through
     * unchanged.
     */
    private suspend fun handlePaymentResult(
        paymentResult: PaymentResult
    ): PaymentResult {
        return when (paymentResult) {
            is PaymentResult.Success -> {
                val eligibleActiveForCPX = validateSubscription(paymentResult)

                if (eligibleActiveForCPX) paymentResult
                else PaymentResult.Failed("SubscribeAPIFailedBoxBody")
            }

            else -> paymentResult
        }
    }

    /**
     * Registers the purchase with the API using the product id, the order id and the promo code
     * built by makePurchase. A non-null model means the backend accepted it.
     */
    private suspend fun validateSubscription(paymentResult: PaymentResult.Success): Boolean {
        val response = apiSvc.safeApiCall{
            apiSvc.api.subscribe(
                productId = paymentResult.productId,
                originalTransactionId = paymentResult.originalTransactionId,
                redeemCode = paymentResult.promoCode
            )
        }
        var eligibleActiveForCPX: Boolean = false

        val model = response.result?.toModel()

        if (model != null) {
            eligibleActiveForCPX = true
            analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.api_subscribe_success(model.membershipId))

            // Updating membership here, inside validation, is what lets onSubscribeSuccess later
            // pick the free-stand or thanks route.
            updateUserMembership(model.eligibleJoiningGift)
        }
        else {
            // When the response carries no error object, the event falls back to NETWORK_ERR and
            // Unknown.
            analyticsSvc.log(
                CPXAnalyticsEvent.screen_subscribe.api_subscribe_error(
                    code = response.error?.code ?: "NETWORK_ERR",
                    message = response.error?.message ?: "Unknown"
                ))
        }

        return eligibleActiveForCPX
    }

    /**
     * Resumes exactly once on every path: right away for a logged-out user, or from one of the two
     * RevenueCat callbacks. The package is matched by identifier against the
     * SubscriptionPackageName value, so an offering that lacks that identifier yields a null
     * package with a reason text.
     */
    private suspend fun getOfferingPackage(
        redeemPromoFlowResult: RedeemPromoFlowResult? = null,
        selectedPackage: SubscriptionPackageName
    ): OfferingPackageCheckResult = suspendCoroutine { continuation ->
        val selectedOffering = redeemPromoFlowResult?.offering ?: getExperimentOfferModel()?.offeringId ?: appConfigSvc.offeringId

        if (authenticationSvc.currentUserDomainModel == null) {
            continuation.resume(
                OfferingPackageCheckResult(
                    offeringPackage = null,
                    description = "User is logged out"
                )
            )
        } else {
            val env = if (appConfigSvc.isDevEnvironment) "dev" else "prod"

            Purchases.sharedInstance.setAttributes(
                mapOf("environment" to env)
            )

            Purchases.sharedInstance.getOfferingsWith(
                onError = { error ->
                    continuation.resume(
                        OfferingPackageCheckResult(
                            offeringPackage = null,
                            description = "Failed to load offering $selectedOffering: ${error.message}"
                        )
                    )
                },
                onSuccess = { offerings ->
                    val offeringPackage = offerings[selectedOffering]?.availablePackages
                        ?.firstOrNull { it.identifier == selectedPackage.value }
                    continuation.resume(
                        OfferingPackageCheckResult(
                            offeringPackage = offeringPackage,
                            description = if (offeringPackage == null) "Package ${selectedPackage.value} not found in offering $selectedOffering" else ""
                        )
                    )
                }
            )
        }
    }

    /**
     * Resumes Failed with no store interaction when there is no Activity, since RevenueCat's
     * purchase parameters need one to launch the billing UI.
     */
    private suspend fun makePurchase(activity: Activity?, offeringPackage: Package, promoCode: String?): PaymentResult {
        return suspendCoroutine { continuation ->
            if (activity == null) {
                continuation.resume(PaymentResult.Failed())
            }
            else {
                analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.subscribe_iap_show(experimentGroup = getExperimentOfferModel()?.experimentGroup))
                // Each call to getExperimentOfferModel re-reads and re-decodes local data. The
                // attributes are set before the purchase so the experiment group and the redeem
                // code (or NONE) travel with the customer record.
                Purchases.sharedInstance.setAttributes(
                    mapOf("cpxSubExpGroup" to (getExperimentOfferModel()?.experimentGroup?:""))
                )
                Purchases.sharedInstance.setAttributes(
                    mapOf("redeemCode" to (promoCode?:"NONE"))
                )
                val purchaseParams = PurchaseParams.Builder(activity, offeringPackage).build()

                Log.v("SubscribeFlowSvc", "trying to subscribe with offering: ${offeringPackage.offering}, free trial:${offeringPackage.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod?.iso8601}")

                // Each RevenueCat callback resumes the continuation exactly once. A user cancel
                // becomes Cancelled; any other error is logged with its numeric code, description
                // and underlying message.
                Purchases.sharedInstance.purchaseWith(purchaseParams,
                    onError = { error, userCancelled ->

                        if (userCancelled) {
                            analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.subscribe_iap_cancel(experimentGroup = getExperimentOfferModel()?.experimentGroup))
                            continuation.resume(PaymentResult.Cancelled)
                        }
                        else {
                            analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.subscribe_error(error.code.code.toString(), error.code.description + "; " + error.message + "; " + error.underlyingErrorMessage))
                            // A pending payment gets a localized message filled with store and
                            // company names; other errors surface RevenueCat's own message.
                            continuation.resume(PaymentResult.Failed(
                                errorMessage = if (error.code == PurchasesErrorCode.PaymentPendingError)
                                    "RevenueCatErrorPaymentPending".localized("RevenueCatErrorPaymentPendingCompanyGoogle".getLocalized(), "RevenueCatErrorPaymentPendingStoreGoogle".getLocalized()).toString()
                                else
                                    error.message
                            ))
                        }
                    },
                    onSuccess = { transaction, customerInfo ->
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.recordException(Exception("Purchase successful, original user id: ${customerInfo.originalAppUserId}, app userId: ${authenticationSvc.currentUserDomainModel?.id?.toString()}"))

                        var subscriptionOptionId = transaction?.productIds?.getOrNull(index = 0)
                        if (transaction?.subscriptionOptionId != null) {
                            // options other than the monthly base plan get their base plan id appended
                            if (transaction.subscriptionOptionId?.lowercase()?.contains("p1m") == false)
                                // Example: product "prod" with option "annual:offer" becomes
                                // "prod:annual"; an option containing p1m leaves the product id
                                // alone.
                                subscriptionOptionId = subscriptionOptionId + ":" + transaction.subscriptionOptionId?.split(":")?.get(0)
                        }
                        val orderId = transaction?.orderId

                        if (subscriptionOptionId != null && orderId != null) {
                            // Read from the entitlement named in app config; if that entitlement
                            // is absent, periodType is null and the purchase is logged as not a
                            // trial.
                            val trialElected = customerInfo.entitlements[appConfigSvc.offeringEntitlement]?.periodType == PeriodType.TRIAL

                            analyticsSvc.log(
                                CPXAnalyticsEvent.screen_subscribe.subscribe_success(
                                    isTrial = trialElected,
                                    source = if (promoCode.isNullOrEmpty()) SubscribeSource.Iap.value else SubscribeSource.Promo.value,
                                    experimentGroup = getExperimentOfferModel()?.experimentGroup,
                                    referrer = startReferrer.name
                                )
                            )

                            // The backend receives the order id as the original transaction id,
                            // and the promo code is carried through for validateSubscription.
                            continuation.resume(
                                PaymentResult.Success(
                                    productId = subscriptionOptionId,
                                    originalTransactionId = orderId,
                                    promoCode = promoCode
                                )
                            )
                        } else {
                            // Without both an option id and an order id the backend cannot be told
                            // about the purchase, so it is logged as an error and reported as
                            // Failed even though the store charged successfully.
                            analyticsSvc.log(
                                CPXAnalyticsEvent.screen_subscribe.subscribe_error(
                                    code = if (subscriptionOptionId != null) "NO_TRANSACTION" else "NO_TRANSACTION_ID",
                                    additionalInfo = ""
                                )
                            )

                            continuation.resume(
                                PaymentResult.Failed()
                            )
                        }
                    }
                )
            }
        }
    }
}
