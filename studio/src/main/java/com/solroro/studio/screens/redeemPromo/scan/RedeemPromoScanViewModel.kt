/*
 * Drives the promo barcode scan screen. A composable obtains the view model, whose
 * Compose-observed state carries the view model itself as listener. A scanned value must pass a
 * format filter; decoding is then switched off and a dimmed loader is shown while the promo flow
 * service checks the code in a coroutine. On success the code and result go to the service's
 * success handler. Other outcomes may show an error dialog and then turn decoding back on. The
 * type-in and where-to-find actions navigate to their screens.
 */
package com.solroro.studio.screens.redeemPromo.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.redeemPromoFlow.PromoCheckStatus
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowSvc
import com.solroro.studio.utils.localized
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getRedeemPromoScanUIState(): RedeemPromoScanUIState {
    // The factory creates the view model with no arguments because its services come from Koin
    // injection. viewModel() returns the instance already held by the current owner, so the state
    // survives recomposition.
    val viewModel = viewModel<RedeemPromoScanViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RedeemPromoScanViewModel() as T
        }
    )
    return viewModel.uiState
}

private class RedeemPromoScanViewModel : ViewModel(), KoinComponent, RedeemPromoScanUIState.Listener {
    /**
     * Each reassignment of a new copy is what makes the screen recompose, since the state object
     * itself is immutable.
     */
    var uiState by mutableStateOf(
        RedeemPromoScanUIState(
            listener = this
        )
    )

    val navigationSvc by inject<NavigationSvc>()
    val redeemPromoFlowSvc by inject<RedeemPromoFlowSvc>()
    val dialogBoxSvc by inject<DialogBoxSvc>()

    override fun onTypeIn() {
        navigationSvc.navigate(ScreenRoute.RedeemPromoTypeIn)
    }

    override fun onWhereToFind() {
        navigationSvc.navigate(ScreenRoute.RedeemPromoWhereToFind)
    }

    override fun onNewBarcodeValue(barcodeValue: String) {
        // Drops any value that arrives while a check is in flight, so the same or another code
        // cannot start a second concurrent check.
        if (!uiState.barcodeDecodingEnabled) {
            return
        }

        // Only 8-digit numeric codes are checked
        if (barcodeValue.length != 8) {
            return
        }

        // For example, "1234567A" is rejected at index 7, while "12345678" goes on to be checked.
        for (i in 0 until barcodeValue.length) {
            if (!barcodeValue[i].isDigit()) {
                return
            }
        }

        // Decoding is disabled before the coroutine starts, so later calls return at the first
        // guard.
        uiState = uiState.copy(
            barcodeDecodingEnabled = false,
            barcodeCheckingLoadingState = LoadingState.VisibleDimming(Color.Black.copy(alpha = 0.4f))
        )

        viewModelScope.launch {
            val result = redeemPromoFlowSvc.checkPromo(barcodeValue)
            // The loader is hidden before any dialog is shown, in every branch.
            uiState = uiState.copy(barcodeCheckingLoadingState = LoadingState.Hidden)

            when (result.status) {
                PromoCheckStatus.Success -> {
                    redeemPromoFlowSvc.onSuccess(barcodeValue, result)
                    // Returning here skips the re-enable below, so decoding stays off after a
                    // successful check.
                    return@launch
                }
                is PromoCheckStatus.AlreadyChecked -> {}
                PromoCheckStatus.UsedCode -> {
                    showErrorDialogBox("RedeemPromoScanErrorBoxUsedDescription")
                }
                PromoCheckStatus.NotFound -> {
                    showErrorDialogBox("RedeemPromoScanErrorBoxNotFoundDescription")
                }
                PromoCheckStatus.UnknownError -> {
                    showErrorDialogBox("RedeemPromoScanErrorBoxUnknownDescription")
                }
            }

            // Reached for every status except Success.
            uiState = uiState.copy(barcodeDecodingEnabled = true)
        }
    }

    /**
     * The argument is a localization key for the dialog body; the title and the single positive
     * button are the same for every error.
     */
    private fun showErrorDialogBox(subscriptionLocalizeKey: String) {
        dialogBoxSvc.showRegularDialogBox(
            title = "DialogBoxGenericErrorTitle".localized(),
            body = subscriptionLocalizeKey.localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxGotIt".localized,
                    color = DialogBoxButtonColor.Positive
                )
            )
        )
    }
}
