/*
 * Drives the free-stand address form. It builds the field list at construction, checks required
 * fields when the user sends, submits them through FreeStandFlowSvc in a coroutine and reports the
 * outcome with dialogs from DialogBoxSvc. The view model is also the UI state's listener, so
 * toolbar and button callbacks arrive in onSend, onBackPress and onSkip. Every state change
 * replaces uiState with a copy, which Compose observes through mutableStateOf. A requestInProgress
 * flag keeps at most one submission running at a time.
 */
package com.solroro.studio.screens.freeStand.address

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.screens.freeStand.address.model.AddressField
import com.solroro.studio.screens.freeStand.address.model.AddressUSState
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.FreeStandFlowSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getFreeStandAddressUIState(): FreeStandAddressUIState {
    val viewModel = viewModel<FreeStandAddressViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = FreeStandAddressViewModel() as T
        }
    )
    return viewModel.uiState
}

class FreeStandAddressViewModel : ViewModel(), KoinComponent, FreeStandAddressUIState.Listener {
    val freeStandFlowSvc: FreeStandFlowSvc by inject()
    val dialogBoxSvc: DialogBoxSvc by inject()
    val navigationSvc: NavigationSvc by inject()
    /**
     * Set before the request coroutine starts and cleared only after it ends, so repeated send
     * taps in between are ignored.
     */
    var requestInProgress: Boolean = false


    /**
     * The initial state reads freeStandFlowSvc, which Koin resolves lazily at this point; fields
     * stay empty until the init block fills them.
     */
    var uiState: FreeStandAddressUIState by mutableStateOf(
        FreeStandAddressUIState(
            listener = this,
            showSkipButton = freeStandFlowSvc.showSkipButton
        )
    )

    init {
        // List order is the on-screen order. Only the apartment field is optional. Country is
        // fixed to United States with code US, state is picked from AddressUSState.allStates with
        // nothing preselected, and zip uses a number keyboard with numbersOnly.
        uiState = uiState.copy(
            fields = listOf(
                AddressField.Editable(
                    labelLocalizationKey = "FreeStandAddressFullNameField",
                    optional = false,
                    serverFieldKey = "name"
                ),
                AddressField.Editable(
                    labelLocalizationKey = "FreeStandAddressStreetField",
                    optional = false,
                    serverFieldKey = "address1"
                ),
                AddressField.Editable(
                    labelLocalizationKey = "FreeStandAddressAptSuiteUnitField",
                    optional = true,
                    serverFieldKey = "address2"
                ),
                AddressField.Editable(
                    labelLocalizationKey = "FreeStandAddressCityField",
                    optional = false,
                    serverFieldKey = "city"
                ),
                AddressField.ReadOnly(
                    value = "United States",
                    labelLocalizationKey = "FreeStandAddressCountryField",
                    optional = false,
                    serverFieldKey = "country",
                    data = "US"
                ),
                AddressField.SingleSelection(
                    variants = AddressUSState.allStates,
                    initialVariant = null,
                    variantValue = { it.name },
                    variantData = { it.code },
                    labelLocalizationKey = "FreeStandAddressStateField",
                    optional = false,
                    serverFieldKey = "state"
                ),
                AddressField.Editable(
                    labelLocalizationKey = "FreeStandAddressZipField",
                    optional = false,
                    serverFieldKey = "zip",
                    keyboardType = KeyboardType.Number,
                )
            )
        )
    }

    override fun onSend() {
        // validateFields returns true when something is wrong, so a blank required field stops the
        // send and shows the error dialog instead.
        if (validateFields()) {
            showInvalidFieldsDialog()
            return
        }

        sendFieldsToServer()
    }

    override fun onBackPress() {
        // An open dialog handles the back press first. If it blocks cancelling, the press is
        // ignored; otherwise the press only closes the dialog and the screen stays.
        if (dialogBoxSvc.uiState.visible.value) {
            if (dialogBoxSvc.uiState.blockCancelAction.value) return
            dialogBoxSvc.forceHideDialogBox()
            return
        }

        navigationSvc.pop()
    }

    override fun onSkip() {
        // The cancel action does nothing, and the flow finishes with cancelled = true only after the
        // paywall reports success.
        dialogBoxSvc.showSubscribeScreenDialogBox(
            title = "FreeStandPopupTitle".localized(),
            description = "FreeStandPopupPart1".localized(),
            additionalDescription = "FreeStandPopupPart2".localized(),
            positiveButton = "FreeStandPopupPositiveButton".localized(),
            negativeButton = "FreeStandPopupNegativeButton".localized(),
            onNegativeButton = { },
            onPositiveButton = { freeStandFlowSvc.onFinish(cancelled = true) },
        )
    }

    // Marks blank required fields as invalid; returns true if any were found.
    fun validateFields(): Boolean {
        var hasInvalidFields = false

        uiState.fields.forEach {

            // Example: with city and apartment both blank, only city is flagged and the result is
            // true, because apartment is optional.
            if (!it.optional && it.value.isBlank()) {
                it.valid = false
                hasInvalidFields = true
            }
        }

        return hasInvalidFields
    }

    fun sendFieldsToServer() {
        if (requestInProgress) return
        requestInProgress = true
        // The loading flag is set synchronously, before the coroutine runs.
        uiState = uiState.copy(showLoading = true)


        viewModelScope.launch {
            try {
                // Any exception from the request is caught below and, unless the scope was
                // cancelled, turned into the failure dialog, so both paths reach the cleanup after
                // the try block.
                val orderId = freeStandFlowSvc.sendStandRequest(uiState.fields)

                showRequestSucceedDialog(orderId)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The service reports a cut-off request as a plain failure; a cancelled scope ends
                // here without the dialog.
                ensureActive()
                e.printStackTrace()
                showRequestFailedDialog()
            }
            // Runs after either dialog has been shown, clearing the spinner and releasing the
            // guard for the next send.
            uiState = uiState.copy(showLoading = false)
            requestInProgress = false
        }
    }

    fun showInvalidFieldsDialog() {
        dialogBoxSvc.showRegularDialogBox(
            title = "DialogBoxGenericErrorTitle".localized(),
            body = "FreeStandAddressInvalidFieldDialogDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "FreeStandAddressInvalidFieldDialogButtonText".localized,
                    color = DialogBoxButtonColor.Positive
                )
            )

        )
    }

    fun showRequestSucceedDialog(orderId: String) {
        // An orderId of "-1" selects the trial title and a description without the id. Any other
        // value is passed into the success description; for example, orderId "1234" is formatted
        // into FreeStandAddressSuccessDialogDescription.
        val id = if (orderId == "-1") "FreeStandTrialAddressSuccessDialogTitle" else "FreeStandAddressSuccessDialogTitle"
        val description = if (orderId == "-1") "FreeStandTrialAddressSuccessDialogDescription".localized()
        else "FreeStandAddressSuccessDialogDescription".localized(orderId)

        dialogBoxSvc.showRegularDialogBox(
            title = id.localized(),
            body = description,
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxGotIt".localized,
                    color = DialogBoxButtonColor.Yellow,
                    action = {
                        dialogBoxSvc.forceHideDialogBox()
                        freeStandFlowSvc.onFinish()
                    }
                )
            ),
            titleColor = AppColor.accent1
        )
    }

    fun showRequestFailedDialog() {
        // Logs a non-fatal report with a fixed message. The exception caught in sendFieldsToServer
        // is only printed and is not passed here.
        FirebaseCrashlytics.getInstance()
            .recordException(Exception("UnknownErrorDialogBox. FreeStandAddressViewModel"))

        dialogBoxSvc.showRegularDialogBox(
            title = "DialogBoxGenericErrorTitle".localized(),
            body = "DialogBoxGenericErrorDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxGotIt".localized,
                    color = DialogBoxButtonColor.Positive,
                    action = {  }
                )
            )
        )
    }

}
