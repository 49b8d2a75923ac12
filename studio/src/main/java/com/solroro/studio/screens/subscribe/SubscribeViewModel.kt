/*
 * Returns the subscribe screen's UI state from a ViewModel made by a factory that calls the
 * no-argument constructor. Before that, it gives the model a lambda that resolves the activity
 * behind the current Compose context.
 */
package com.solroro.studio.screens.subscribe

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowResult
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowSvc
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getSubscribeUIState(): SubscribeUIState {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so this
    // factory runs only when none exists yet.
    val model = viewModel<SubscribeViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SubscribeViewModel() as T
        }
    )
    val context = LocalContext.current
    // Keyed on context, so a changed context registers a fresh lambda.
    LaunchedEffect(context) {
        model.setFindActivity { context.findActivity() }
    }
    return model.uiState
}

/**
 * Loads the offering packages, keeps the selected plan and runs the purchase through
 * SubscribeFlowSvc; a redeemed promo code switches the offering and reloads the packages.
 */
class SubscribeViewModel : ViewModel(), KoinComponent, SubscribeUIState.Listener {
    /**
     * Koin's inject() resolves lazily on first access; uiState's initializer reads
     * authenticationSvc and subscribeFlowSvc, so both resolve during construction.
     */
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val redeemPromoFlowSvc: RedeemPromoFlowSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()

    /**
     * Snapshot-backed, so each copy() assigned below triggers recomposition of readers. The login
     * button starts visible only for a signed-out user, and content starts locked when the redeem
     * screen is set to open by itself.
     */
    var uiState by mutableStateOf(
        SubscribeUIState(
            listener = this,
            showLoginButton = !authenticationSvc.isUserLoggedIn(),
            lockContent = subscribeFlowSvc.autoShowRedeemCodeScreen,
        )
    )
        private set

    /**
     * Returns null until getSubscribeUIState registers the context-based lambda; purchase() hands
     * whatever it returns to tryPurchase.
     */
    private var findActivity: () -> Activity? = { null }
    /**
     * Stays null until the redeem flow ends; while null, loadPackages passes a null offering and
     * giftEligible falls back to false.
     */
    private var redeemPromoFlowResult: RedeemPromoFlowResult? = null

    fun setFindActivity(findActivity: () -> Activity?) {
        this.findActivity = findActivity
    }

    init {
        // This only launches the load; its results arrive later, so redeem below still runs with
        // showLoading = true.
        loadPackages()
        // Opened from "connect a box": the redeem screen comes first, the offer stays hidden under it.
        if (subscribeFlowSvc.autoShowRedeemCodeScreen) redeem(useAnimation = false)
    }

    /**
     * Fetches packages, then trial eligibility, in one coroutine. Each call launches its own
     * coroutine, so overlapping calls each write their result, and the last to finish wins.
     */
    private fun loadPackages() {
        uiState = uiState.copy(showLoading = true)
        viewModelScope.launch {
            val packages = subscribeFlowSvc.getSubscriptionPackages(redeemPromoFlowResult?.offering)
            val trialEligible = subscribeFlowSvc.checkIfUserEligibleForTrial(redeemPromoFlowResult)
            // Example: 3 packages give selectedPackageNumber 0 and a visible subscribe button; an
            // empty list gives -1 and hides it. The trial text comes from the first package, and
            // only when eligible; otherwise it is empty.
            uiState = uiState.copy(
                showLoading = false,
                packages = packages,
                selectedPackageNumber = if (packages.isEmpty()) -1 else 0,
                showSubscribeButton = packages.isNotEmpty(),
                trialPeriod = if (trialEligible) packages.firstOrNull()?.trialPeriod.orEmpty() else "",
                giftEligible = redeemPromoFlowResult?.eligibleJoiningGift ?: false,
            )
        }
    }

    override fun onScreenVisible() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_subscribe.screen_subscribe_open(
                subscribeFlowSvc.getExperimentOfferModel()?.experimentGroup,
                subscribeFlowSvc.startReferrer.name
            )
        )
    }

    /**
     * Clearing autoShowRedeemCodeScreen on the shared service stops a later SubscribeViewModel
     * from forcing the redeem screen again.
     */
    override fun redeem(useAnimation: Boolean) {
        analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.btn_redeem_promo())
        subscribeFlowSvc.autoShowRedeemCodeScreen = false
        // The stored result is reused by later loadPackages calls for the offering and gift flag,
        // and by purchase() when calling tryPurchase.
        redeemPromoFlowSvc.start(onEnd = { result ->
            redeemPromoFlowResult = result
            uiState = uiState.copy(promoCodeRedeemed = true, lockContent = false)
            loadPackages()
        }, useAnimations = useAnimation)
        // Back from the redeem screens shows the offer that was hidden under them.
        uiState = uiState.copy(lockContent = false)
    }

    override fun bgImageLoaded() {
        uiState = uiState.copy(readyToDisplayContent = true)
    }

    override fun bgImageHeightChanged(height: Int) {
        uiState = uiState.copy(backgroundImageHeight = height)
    }

    override fun onPlanClick(index: Int) {
        // Any plan tap shows the subscribe button, even after an empty load hid it.
        uiState = uiState.copy(selectedPackageNumber = index, showSubscribeButton = true)
    }

    override fun onSubscribeBtnClick() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.btn_subscribe())
        // A purchase needs an account: the user logs in first and the purchase goes on after.
        if (!authenticationSvc.isUserLoggedIn()) {
            // onEnd hides the login button and goes straight to purchase(), without the membership
            // check that login() makes.
            signInFlowSvc.start(onEnd = {
                uiState = uiState.copy(showLoginButton = false)
                purchase()
            })
        } else {
            purchase()
        }
    }

    private fun purchase() {
        // Without a selected package name the purchase stops silently: no spinner, no dialog.
        val selectedPackage = uiState.selectedPackageName ?: return
        // Touches stay locked for the whole purchase; through onLoadingStateChange, tryPurchase
        // can toggle only the spinner.
        uiState = uiState.copy(showLoading = true, lockTouches = true)
        viewModelScope.launch {
            val result = subscribeFlowSvc.tryPurchase(
                activity = findActivity(),
                redeemPromoFlowResult = redeemPromoFlowResult,
                onLoadingStateChange = { uiState = uiState.copy(showLoading = it) },
                selectedPackage = selectedPackage
            )
            uiState = uiState.copy(showLoading = false, lockTouches = false)
            // Handled after the lock is released, so a Success re-locks touches at once until
            // onSubscribeSuccess calls back.
            onFinishPayment(result)
        }
    }

    /**
     * Failed shows the service's error message, or the generic failed text when it is null, with a
     * single acknowledge button.
     */
    override fun onFinishPayment(result: SubscribeUIState.PaymentResult) {
        when (result) {
            is SubscribeUIState.PaymentResult.Success -> {
                uiState = uiState.copy(showLoading = true, lockTouches = true)
                subscribeFlowSvc.onSubscribeSuccess(viewModelScope) {
                    uiState = uiState.copy(showLoading = false, lockTouches = false)
                }
            }
            // A cancelled purchase leaves the selection and all state unchanged.
            SubscribeUIState.PaymentResult.Cancelled -> {}
            is SubscribeUIState.PaymentResult.Failed -> dialogBoxSvc.showRegularDialogBox(
                "DialogBoxGenericErrorTitle".localized(),
                (result.errorMessage ?: "SubscribeFailedBoxBody".getLocalized()).localized(),
                listOf(DialogBoxButtonModel.GotIt)
            )
        }
    }

    override fun login() {
        // A non-member gets a fresh package and trial-eligibility load for the now signed-in
        // account.
        signInFlowSvc.start(onEnd = {
            uiState = uiState.copy(showLoginButton = false)
            // A member who logs in here has nothing left to buy.
            if (authenticationSvc.isMembershipActive()) subscribeFlowSvc.onFinish(true) else loadPackages()
        })
    }

    override fun later() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_subscribe.btn_subscribe_skip())
        // false reports that no subscription was made; login() passes true for an active
        // membership.
        subscribeFlowSvc.onFinish(false)
    }

    override fun onBackPress() {
        // System back is treated as skipping, so it is logged as the skip button.
        later()
    }

    override fun onStandInfoClick() {
        dialogBoxSvc.showRegularDialogBox(
            "SubscribeFreeStandPopupTitle".localized(),
            "SubscribeFreeStandPopupDescription".localized(),
            listOf(DialogBoxButtonModel("SubscribeFreeStandPopupPositiveButton".localized, DialogBoxButtonColor.Positive))
        )
    }

    override fun onTermsClick() {
        // A null terms URL from the config makes the tap do nothing.
        appConfigSvc.appTermsUrl()?.let { navigationSvc.navigate(ScreenRoute.WebView.createDestination(it)) }
    }
}
