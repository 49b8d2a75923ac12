/*
 * Holds the subscription screen's UI state: constructor values set visibility flags, the package
 * list and the selection, and Compose derived states track scrolling and the measured content
 * height. User actions reach the screen through Listener callbacks, and the toolbar buttons call
 * them too. Because this is a data class, copy() runs the constructor again, so toolbarConfig and
 * both derived states are rebuilt, and contentBoxHeight resets to 0.dp on every copy. Body
 * properties are left out of equals and hashCode.
 */
package com.solroro.studio.screens.subscribe

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.SubscriptionPackageName
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.toPx

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

data class SubscribeUIState(
    val scrollState: ScrollState = ScrollState(initial = 0),
    val showLoading: Boolean = true,
    val lockTouches: Boolean = false,
    val listener: Listener,
    val showLoginButton: Boolean = true,
    val subscribePriceDescriptionText: String = "",
    val packages: List<OfferingPackageInfo> = emptyList(),
    val selectedPackageNumber: Int = -1,
    val showSubscribeButton: Boolean = false,
    val showErrorOverlay: Boolean = false,
    val lockContent: Boolean = true,
    val backgroundImageHeight: Int = 0,
    val promoCodeRedeemed: Boolean = false,
    val trialPeriod: String = "",
    val giftEligible: Boolean = false,
    val readyToDisplayContent: Boolean = false
) : KoinComponent {
    /**
     * Koin resolves this lazily on first access, not when the state is constructed or copied.
     */
    val dialogBoxSvc: DialogBoxSvc by inject()

    interface Listener {
        fun redeem(useAnimation: Boolean = true)
        fun bgImageLoaded()
        fun bgImageHeightChanged(height: Int)
        fun onSubscribeBtnClick()
        fun login()
        fun later()
        fun onBackPress()
        fun onStandInfoClick()
        // Receives one of the three PaymentResult cases defined below.
        fun onFinishPayment(result: PaymentResult)
        fun onPlanClick(index: Int)
        fun onTermsClick()
        fun onScreenVisible()
    }

    sealed interface PaymentResult {
        class Success(
            val productId: String,
            val originalTransactionId: String,
            val promoCode: String?
        ) : PaymentResult

        object Cancelled : PaymentResult
        class Failed(val errorMessage: String? = null) : PaymentResult
    }

    /**
     * Fades linearly from 1.0 at scroll 0 down to 0.2 at 100dp of scroll, converted to pixels, and
     * stays at 0.2 beyond that. At half that distance the value is 0.8 * 0.5 + 0.2 = 0.6. It
     * recomputes whenever scrollState.value changes.
     */
    val backgroundImageAlpha : Float by derivedStateOf {
        if (scrollState.value.toFloat() > 100.dp.toPx()) {
            0.2f
        } else {
            0.8f * (1f - (scrollState.value/100.dp.toPx())) + 0.2f
        }
    }

    private val loginButtonConfig = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.Text(
            text = "SubscribeLoginButton".getLocalized(),
            style = AppTextStyle.body8,
            modifier = Modifier.width(66.dp)
        ),
        action = { listener.login() }
    )

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItems = listOf(
            ToolbarItemConfig.exit(
                action = { listener.onBackPress() }
            )
        ),
        endItems = if (showLoginButton) {
            listOf(loginButtonConfig, ToolbarItemConfig.help)
        } else {
            listOf(ToolbarItemConfig.help)
        },
    )

    /**
     * It starts at 0.dp, so expandFreeSpace stays false until a layout writes the measured height.
     */
    var contentBoxHeight by mutableStateOf(0.dp)

    private val titleTextHeight = 28.dp
    private val subscribeButtonHeight = 44.dp
    private val redeemCodeButtonHeight = 44.dp

    val contentTopPadding = 230.dp
    val reasonsTopPadding = 25.dp
    val reasonsSpacing = 18.dp
    val reasonCheckBoxHeight = 20.dp
    val subscribeButtonTopPadding = 39.dp
    val redeemCodeButtonTopPadding = 16.dp
    val skipButtonTopPadding = 6.dp
    val loginButtonHeight = 44.dp
    val freeSpaceHeight = 12.dp
    val priceDescriptionHeight = 34.dp
    val termsButtonHeight = 34.dp
    val pageBottomPadding = 13.dp

    // True when the summed height of all fixed page parts is smaller than the measured content box
    val expandFreeSpace : State<Boolean> = derivedStateOf {
        // The fixed parts add up to 607dp with the login button and 563dp without it, so with the
        // button the box must be taller than 607dp. Only contentBoxHeight is observable state
        // here; showLoginButton is constant for each instance.
        titleTextHeight + contentTopPadding + reasonsTopPadding + reasonsSpacing + reasonCheckBoxHeight + subscribeButtonTopPadding + subscribeButtonHeight + redeemCodeButtonTopPadding + redeemCodeButtonHeight + skipButtonTopPadding + (if (showLoginButton) loginButtonHeight else 0.dp) + freeSpaceHeight + priceDescriptionHeight + termsButtonHeight + pageBottomPadding < contentBoxHeight
    }

    /**
     * getOrNull returns null for the default -1 or any index outside packages.
     */
    val selectedPackageName : SubscriptionPackageName?
        get() = packages.getOrNull(selectedPackageNumber)?.name

    val selectedOfferingPackageInfo : OfferingPackageInfo?
        get() = packages.getOrNull(selectedPackageNumber)
}
