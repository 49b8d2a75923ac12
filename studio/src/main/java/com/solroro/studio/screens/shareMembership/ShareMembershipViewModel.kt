/*
 * Gets or creates the ShareMembershipViewModel for the current ViewModelStoreOwner, attaches the
 * current software keyboard controller and hands back its screen state. The nav params id reaches
 * the view model only through the factory.
 */
package com.solroro.studio.screens.shareMembership

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.screens.login.components.pinCode.PinCodeState
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.utils.isValidEmail
import com.solroro.studio.utils.localized

import java.util.Calendar

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getShareMembershipUIState(shareMembershipParamsId: ShareMembershipNavParams.Id): ShareMembershipState {
    // The factory runs only when this ViewModelStoreOwner has no ShareMembershipViewModel yet
    // under the default key. A later call with a different params id gets back the existing
    // instance, still built from the first id.
    val viewModel = viewModel<ShareMembershipViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            // The cast to the generic T cannot be checked at runtime, so the warning is
            // suppressed.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ShareMembershipViewModel(
                    shareMembershipParamsId = shareMembershipParamsId,
                ) as T
            }
        }
    )
    // This is reassigned on every recomposition and may be null when no keyboard controller is
    // provided.
    viewModel.keyboardController = LocalSoftwareKeyboardController.current
    // uiState is a val created once per view model, so every recomposition gets back the same
    // state object.
    return viewModel.uiState
}

/**
 * Lists the members the user shares the membership with, invites a new one by email (a child only
 * after the parent question and the child's birth year) and removes one.
 */
class ShareMembershipViewModel(shareMembershipParamsId: ShareMembershipNavParams.Id) : ViewModel(), KoinComponent,
    ShareMembershipState.Listener {
    /**
     * Each service is resolved by Koin on first access. cacheSvc is first read by the params
     * initializer during construction.
     */
    private val apiSvc: APISvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val intercomSvc: IntercomSvc by inject()

    /**
     * Every use goes through a safe call, so with no controller attached the keyboard-hiding steps
     * are skipped.
     */
    var keyboardController: SoftwareKeyboardController? = null

    /**
     * This must stay above uiState, which reads it. When params is null, both toolbar flags fall
     * back to false.
     */
    private val params = cacheSvc.removeData(shareMembershipParamsId, ShareMembershipNavParams::class.java)
    /**
     * The view model passes itself as listener before ageGateScreenState below is initialized. The
     * state's initializers only bind listener::onSkipButtonClick and never read
     * ageGateScreenState.
     */
    val uiState = ShareMembershipState(
        listener = this,
        subscribeFlowToolbar = params?.subscribeFlowToolbar ?: false,
        hideBackButton = params?.hideBackButton ?: false
    )

    /**
     * With the confirm button enabled, the entered year is handled in onConfirmBtnClick rather
     * than onPinEntered. The inner listener class reads this view model's ageGateScreenState and
     * uiState.
     */
    override val ageGateScreenState = PinCodeState(
        titleIconResource = R.drawable.pin_code_ic_age_gate,
        titleText = "AgeGateTitle".localized,
        useConfirmButton = true,
        needHelpText = "AgeGateHelp".localized,
        listener = AgeGateStateListener()
    )

    /**
     * init runs after all property initializers above, so uiState already exists when loadInvitees
     * writes to it.
     */
    init {
        loadInvitees()
    }

    /**
     * This runs at construction and again after each successful invite.
     */
    private fun loadInvitees() {
        viewModelScope.launch {
            uiState.showSpinner = true
            // A null at any step (result, toModel or list) counts as a failed load.
            val invitees = apiSvc.safeApiCall { apiSvc.api.getInvitees() }.result?.toModel()?.list
            uiState.showSpinner = false
            if (invitees != null) {
                // Clearing before addAll makes a reload after an invite replace the list instead
                // of appending duplicates.
                uiState.inviteesItems.clear()
                uiState.inviteesItems.addAll(invitees)
            } else if (isActive) {
                // The error dialog is skipped once the coroutine is no longer active, for example
                // after the view model's scope is cancelled.
                dialogBoxSvc.showUnknownError()
            }
            // This is set after both success and failure, so it marks that a load finished, not
            // that it succeeded.
            uiState.itemsLoaded = true
        }
    }

    /**
     * yearOfBirth is null for a regular invite and holds the entered birth year for a child
     * invite.
     */
    private fun invite(email: String, yearOfBirth: Int?) {
        keyboardController?.hide()
        // This event is logged before the request, so it is recorded even when the invite later
        // fails.
        analyticsSvc.log(CPXAnalyticsEvent.screen_share_membership.btn_share_membership_invite(email))
        viewModelScope.launch {
            uiState.showSpinner = true
            val response = apiSvc.safeApiCall { apiSvc.api.inviteUser(email, yearOfBirth) }
            uiState.showSpinner = false
            // Only invited == true counts as success. A null result or invited == false takes the
            // error branch.
            if (response.result?.invited == true) {
                analyticsSvc.log(CPXAnalyticsEvent.screen_share_membership.share_membership_success())
                uiState.emailText = ""
                uiState.inviteChildCheckboxSelected = false
                // The reload starts its own coroutine and sets the spinner again while the list is
                // fetched.
                loadInvitees()
            } else if (isActive) {
                // When the response carries no error code, "NETWORK_ERR" is logged instead.
                analyticsSvc.log(CPXAnalyticsEvent.screen_share_membership.share_membership_error(response.error?.code ?: "NETWORK_ERR"))
                dialogBoxSvc.showUnknownError()
            }
        }
    }

    override fun onScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_share_membership.screen_share_membership_open())
    }

    override fun onSkipButtonClick() {
        keyboardController?.hide()
        subscribeFlowSvc.onFinish(true)
    }

    override fun onInviteButtonClick() {
        val email = uiState.emailText.trim()
        if (!email.isValidEmail()) {
            dialogBoxSvc.showRegularDialogBox(
                "DialogBoxGenericErrorTitle".localized(),
                "SignInIncorrectEmailDescription".localized(),
                listOf(DialogBoxButtonModel.GotIt)
            )
            return
        }
        // A child is invited only after the parent question and the child's birth year.
        if (uiState.inviteChildCheckboxSelected) {
            keyboardController?.hide()
            // No request is sent here; the invite waits for a valid year in onConfirmBtnClick.
            uiState.showParentQuestionView = true
        } else {
            invite(email, null)
        }
    }

    override fun onDeleteButtonClick(email: String) {
        viewModelScope.launch {
            uiState.showSpinner = true
            val response = apiSvc.safeApiCall { apiSvc.api.deleteInvitee(email) }
            uiState.showSpinner = false
            // On success, every entry whose email matches exactly is removed, which can flip
            // showInviteesList to false. Unlike loading and inviting, this branch has no isActive
            // check.
            if (response.result != null) uiState.inviteesItems.removeAll { it.email == email } else dialogBoxSvc.showUnknownError()
        }
    }

    override fun onInviteChildCheckboxClick(selected: Boolean) {
        uiState.inviteChildCheckboxSelected = selected
    }

    override fun onParentQuestionYes() {
        // Resetting the entry means each opening of the age gate starts with an empty code and no
        // wrong-pin mark.
        ageGateScreenState.enteredCode = ""
        ageGateScreenState.showWrongPin = false
        uiState.showAgeGateScreen = true
    }

    override fun onParentQuestionNo() {
        uiState.showParentQuestionView = false
        // Unchecking the box means the next invite tap sends a regular invite without asking the
        // parent question.
        uiState.inviteChildCheckboxSelected = false
    }

    override fun onParentQuestionBack() {
        // The checkbox stays selected, so the next invite tap asks the parent question again.
        uiState.showParentQuestionView = false
    }

    inner class AgeGateStateListener : PinCodeState.Listener {
        override fun onPinEntered(pinCode: String) {
            // confirmed with the confirm button
        }

        override fun onConfirmBtnClick() {
            val year = ageGateScreenState.enteredCode.toIntOrNull()
            // Years from 1900 through the current calendar year are accepted. Non-numeric text
            // gives null, and 1899 or next year are rejected.
            if (year == null || year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR)) {
                dialogBoxSvc.showRegularDialogBox(
                    "AgeGateInvalidYearDialogBoxTitle".localized(),
                    "AgeGateInvalidYearDialogBoxDescription".localized(),
                    listOf(DialogBoxButtonModel.GotIt)
                )
                ageGateScreenState.allowRewrite = true
                return
            }
            // Both views are closed before the invite, and the email is re-read and trimmed from
            // the current emailText.
            uiState.showAgeGateScreen = false
            uiState.showParentQuestionView = false
            invite(uiState.emailText.trim(), year)
        }

        override fun onBackPressed() {
            keyboardController?.hide()
            // Only the age gate closes; showParentQuestionView is left true.
            uiState.showAgeGateScreen = false
        }

        override fun onToolBarHelpPressed() {
            intercomSvc.startIntercom()
        }

        override fun onPinCodeScreenVisible() {}

        override fun onNeedHelpPressed() {
            dialogBoxSvc.showRegularDialogBox(
                "AgeGateHelpDialogBoxTitle".localized(),
                "AgeGateHelpDialogBoxDescription".localized(),
                listOf(DialogBoxButtonModel.GotIt)
            )
        }
    }
}
