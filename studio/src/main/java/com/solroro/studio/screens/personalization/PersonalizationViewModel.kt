/*
 * Builds and drives the personalization screen: a composable entry gets a view model, hands it the
 * current focus manager and keyboard controller, and returns its uiState. On creation the view
 * model fills that state from the authentication and navigation services, mirrors the avatar held
 * by the flow service, and then handles the listener callbacks. Saving checks the name locally by
 * length and then by pattern, asks the flow service whether it is available, saves it, and maps
 * each outcome to a dialog or to the flow's success step. Once isLoading is set it is cleared on
 * every exit.
 */
package com.solroro.studio.screens.personalization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PersonalizationFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Each recomposition returns the same view model for the owner, and the effects re-run only when
 * the focus manager or keyboard controller object changes.
 */
@Composable
fun getPersonalizationUIState(): PersonalizationUIState {
    // The factory builds the view model with no arguments because its services come from Koin
    // injection.
    val viewModel = viewModel<PersonalizationViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PersonalizationViewModel() as T
        }
    )
    LocalFocusManager.current.let { focusManager ->
        LaunchedEffect(focusManager) {
            viewModel.focusManager = focusManager
        }
    }
    LocalSoftwareKeyboardController.current.let { keyboardController ->
        LaunchedEffect(keyboardController) {
            viewModel.keyboardController = keyboardController
        }
    }

    return viewModel.uiState
}

class PersonalizationViewModel : ViewModel(), KoinComponent, PersonalizationUIState.Listener {

    val navigationSvc: NavigationSvc by inject()
    val dialogBoxSvc: DialogBoxSvc by inject()
    val personalizationFlowSvc: PersonalizationFlowSvc by inject()
    val authenticationSvc: AuthenticationSvc by inject()
    val analyticsSvc: AnalyticsSvc by inject()

    /**
     * These bounds feed both the length check in onSave and the regex quantifier, so {3,29} after
     * one leading character gives 4 to 30 characters in total.
     */
    val symbolsMin = 4
    val symbolsMax = 30

    /**
     * Kept in Compose state so that replacing it with a copy triggers recomposition, and the view
     * model passes itself as the listener.
     */
    var uiState by mutableStateOf(PersonalizationUIState(listener = this))
    var keyboardController: SoftwareKeyboardController? = null
    /**
     * Assigned by getPersonalizationUIState's effect, and onBack reads it, so it must be set
     * before a back press while the name field is focused.
     */
    lateinit var focusManager: FocusManager

    // Starts with a word character, then word characters or dots; no consecutive dots and no trailing dot.
    val nameRegEx =
        Regex("^(?!.*\\.\\.)(?!.*\\.$)[^\\W][\\w.]{${symbolsMin - 1},${symbolsMax - 1}}$", RegexOption.IGNORE_CASE)

    /**
     * Avatar tracking is set before the copy, so the copied state keeps the derived avatar holder.
     */
    init {
        viewModelScope.launch {
            subscribeToAvatarChanges()
            val user = authenticationSvc.currentUserDomainModel
            val name = user?.username ?: ""
            val userStatus = authenticationSvc.getUserStatus()

            uiState = uiState.copy(
                backButtonVisible = navigationSvc.canPop,
                namePlaceholder = name,
                email = user?.email ?: "",
                userStatus = userStatus
            )

            // Set after the copy because copy shares the same MutableState, so writing its value
            // seeds the editable text with the stored username in the field the UI observes.
            uiState.name.value = name
        }
    }

    override fun onScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_personalization.screen_personalization_open())
    }

    /**
     * While the name is being edited, the first back press only drops focus, and a later press
     * pops.
     */
    override fun onBack() {
        if (uiState.isNameTextFieldFocused.value) {
            focusManager.clearFocus()
            return
        }

        navigationSvc.pop()
    }

    override fun onEditAvatar() {
        navigationSvc.navigate(ScreenRoute.PersonalizationChooseAvatar)
    }

    override fun onTimelapseClick() {
        navigationSvc.navigate(ScreenRoute.Timelapses)
    }

    override fun onSave() {
        personalizationFlowSvc.logAnalyticsOnSave()
        // For example, input of only spaces trims to empty and falls back to the placeholder, "ab"
        // fails the 4..30 range and shows the length dialog, and "a..b" passes the length check
        // but fails the regex.
        var user = uiState.name.value.trim()
        if (user == "") {
            user = uiState.namePlaceholder
        }

        if (user.length in symbolsMin..symbolsMax) {
            if (!nameRegEx.matches(user)){
                showSpecialCharacterDialogBox()
                return
            }

            // Loading is set only on the network path, and each exit below clears it, either
            // through hideLoading or through a dialog helper that calls it.
            viewModelScope.launch {
                uiState.isLoading.value = true
                val usernameStatus = personalizationFlowSvc.checkUsernameAvailability(user)
                if(usernameStatus == PersonalizationFlowSvc.UsernameAvailability.Unavailable){
                    showUsernameTakenDialogBox(user)
                    return@launch
                }
                if(usernameStatus == PersonalizationFlowSvc.UsernameAvailability.Invalid){
                    showSpecialCharacterDialogBox()
                    return@launch
                }
                val saveResult = personalizationFlowSvc.saveUser(user)
                hideLoading()
                when(saveResult){
                    PersonalizationFlowSvc.SaveProfileResult.Success ->{
                        keyboardController?.hide()
                        personalizationFlowSvc.onSuccess()
                    }
                    PersonalizationFlowSvc.SaveProfileResult.Duplicate -> showUsernameTakenDialogBox(user)
                    PersonalizationFlowSvc.SaveProfileResult.InvalidUsername -> showSpecialCharacterDialogBox()
                    PersonalizationFlowSvc.SaveProfileResult.UnknownError -> showUnknownErrorDialogBox()
                }
            }
        } else {
            showLengthAlertDialogBox()
        }
    }

    override fun onNameChanged(value: String) {
        uiState.name.value = value
    }

    /**
     * Each dialog helper clears loading first, so callers inside the save coroutine can return
     * right after calling one.
     */
    fun showSpecialCharacterDialogBox() {
        hideLoading()
        val title = "PersonalizationSpecialCharacterDialogBoxTitle".localized()
        val message = "PersonalizationSpecialCharacterDialogBoxBody".localized()

        val gotItButton = DialogBoxButtonModel("DialogBoxGotIt".localized, DialogBoxButtonColor.Positive)

        dialogBoxSvc.showRegularDialogBox(title, message, listOf(gotItButton))
    }

    fun showLengthAlertDialogBox() {
        hideLoading()
        val title = "PersonalizationSpecialCharacterDialogBoxTitle".localized()
        // The bounds are passed as format arguments so the message matches the values onSave
        // enforces.
        val message = "PersonalizationUsernameLengthDialogBoxBody".localized(symbolsMin, symbolsMax)

        val gotItButton = DialogBoxButtonModel("DialogBoxGotIt".localized, DialogBoxButtonColor.Positive)

        dialogBoxSvc.showRegularDialogBox(title, message, listOf(gotItButton))
    }

    fun showUnknownErrorDialogBox() {
        hideLoading()
        // Records a non-fatal exception before the dialog appears.
        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. PersonalizationViewModel"))
        val title = "DialogBoxGenericErrorTitle".localized()
        val message = "DialogBoxGenericErrorDescription".localized()
        val gotItButton = DialogBoxButtonModel("DialogBoxGotIt".localized, DialogBoxButtonColor.Positive)
        dialogBoxSvc.showRegularDialogBox(title, message, listOf(gotItButton))
    }

    fun showUsernameTakenDialogBox(selectedName: String) {
        hideLoading()
        val title = "PersonalizationUsernameTakenDialogBoxTitle".localized()
        val message = "PersonalizationUsernameTakenDialogBoxBody".localized(selectedName)

        val gotItButton = DialogBoxButtonModel("DialogBoxGotIt".localized, DialogBoxButtonColor.Positive)

        dialogBoxSvc.showRegularDialogBox(title, message, listOf(gotItButton))
    }

    /**
     * The derived state re-reads the flow service's selected avatar URI whenever it changes, so
     * the screen shows the choice stored there.
     */
    fun subscribeToAvatarChanges() {
        uiState.selectedAvatarUri = derivedStateOf {
            personalizationFlowSvc.selectedAvatarUri.value
        }
    }

    private fun hideLoading(){
        uiState.isLoading.value = false
    }
}
