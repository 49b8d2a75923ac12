/*
 * Drives the promo-code type-in screen: the composable entry point fetches a view model that owns
 * a PinCodeState and returns that state to the UI, while the view model registers itself as the
 * state's listener. An entered code is normalized and length-checked, then sent to
 * RedeemPromoFlowSvc.checkPromo in viewModelScope, and the outcome is written back as error and
 * loading flags on the same state object. Back, help and where-to-find actions delegate to the
 * injected navigation and Intercom services.
 */
package com.solroro.studio.screens.redeemPromo.typeIn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.R
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.login.components.pinCode.PinCodeState
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.redeemPromoFlow.PromoCheckStatus
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowResult
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowSvc
import com.solroro.studio.utils.getLocalized
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getRedeemPromoTypeInUIState(): PinCodeState {
    // The factory builds the view model with no arguments; viewModel() keeps one instance per
    // owner, so uiState survives recomposition.
    val viewModel = viewModel<RedeemPromoTypeInViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RedeemPromoTypeInViewModel() as T
        }
    )
    return viewModel.uiState
}

private class RedeemPromoTypeInViewModel : ViewModel(),
    KoinComponent,
    PinCodeState.Listener {

    /**
     * Passing this as listener routes the pin screen's callbacks back here; the 8-symbol count
     * matches the length check in onPinEntered.
     */
    var uiState: PinCodeState by mutableStateOf(
        PinCodeState(
            titleIconResource = R.drawable.pin_code_ic_box,
            titleText = "RedeemPromoTypeInEnterCodeText".getLocalized(),
            pinSymbolsCount = 8,
            false,
            listener = this,
            needHelpText = "RedeemPromoScanWhereToFindButtonText".getLocalized()
        )
    )

    /**
     * Koin resolves these services lazily on first access.
     */
    val redeemPromoFlowSvc: RedeemPromoFlowSvc by inject()
    val navigationSvc: NavigationSvc by inject()
    val intercomSvc: IntercomSvc by inject()

    override fun onPinCodeScreenVisible() {

    }

    override fun onConfirmBtnClick() {
        super.onConfirmBtnClick()
    }

    override fun onPinEntered(pinCode: String) {
        // Normalization uppercases and strips everything but A-Z and 0-9, so "ab-12 cd34" becomes
        // "AB12CD34" and passes the 8-character check.
        val formatedCode = pinCode.uppercase().replace(Regex("[^A-Z0-9]"), "")
        // Clears the previous error and locks the input before validating; the error paths
        // unlock it again.
        uiState.showWrongPin = false
        uiState.allowRewrite = false

        // Codes that normalize to fewer or more than 8 characters show an error and unlock the input.
        if (formatedCode.length != 8) {
            uiState.wrongPinMessage = "RedeemPromoTypeInErrorUnrecognized".getLocalized()
            uiState.allowRewrite = true
            uiState.showWrongPin = true
            return
        }

        // Loading is shown only while checkPromo runs; the flag is cleared before the status is
        // handled.
        uiState.showLoading = true
        viewModelScope.launch {
            val result = redeemPromoFlowSvc.checkPromo(formatedCode)
            uiState.showLoading = false
            // An AlreadyChecked status carries an earlier result, whose status is handled instead;
            // if that inner status is again AlreadyChecked, nothing changes on screen.
            when (val status = result.status) {
                is PromoCheckStatus.AlreadyChecked -> {
                    handleCheckResult(formatedCode, status.result)
                }

                else -> {
                    handleCheckResult(formatedCode, result)
                }
            }
        }
    }

    override fun onBackPressed() {
        navigationSvc.pop()
    }

    override fun onToolBarHelpPressed() {
        intercomSvc.startIntercom()
    }

    override fun onNeedHelpPressed() {
        navigationSvc.navigate(ScreenRoute.RedeemPromoWhereToFind)
    }

    /**
     * NotFound and UnknownError share the unrecognized message, UsedCode gets its own, and both
     * unlock input; Success leaves input locked and hands the code and result to the service.
     */
    private fun handleCheckResult(code: String, checkResult: RedeemPromoFlowResult) {
        when (val status = checkResult.status) {
            PromoCheckStatus.NotFound,
            PromoCheckStatus.UnknownError -> {
                uiState.wrongPinMessage = "RedeemPromoTypeInErrorUnrecognized".getLocalized()
                uiState.allowRewrite = true
                uiState.showWrongPin = true
            }

            PromoCheckStatus.UsedCode -> {
                uiState.wrongPinMessage = "RedeemPromoTypeInErrorUsed".getLocalized()
                uiState.allowRewrite = true
                uiState.showWrongPin = true
            }

            PromoCheckStatus.Success -> {
                redeemPromoFlowSvc.onSuccess(code, checkResult)
            }

            is PromoCheckStatus.AlreadyChecked -> Unit
        }
    }
}
