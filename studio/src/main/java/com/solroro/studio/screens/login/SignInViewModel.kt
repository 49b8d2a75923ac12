/*
 * Drives a sign-in flow that switches between three screens by setting flags on a shared container
 * state: choosing a login method (email or social), an age gate that asks for a birth year, and
 * pin code entry. Email and social logins are first tried without registration. If the user is not
 * found, the age gate opens, and a valid year repeats the same login with registration requested.
 * A successful email login opens the pin code screen; a correct pin shows a success dialog whose
 * button hands control to the sign-in flow service. The last email, social token and provider are
 * stored at each attempt because the age gate retry reuses them.
 */
package com.solroro.studio.screens.login

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.models.server.UtmInfoServerModel
import com.solroro.studio.screens.login.components.pinCode.PinCodeState
import com.solroro.studio.screens.login.components.signIn.SignInState
import com.solroro.studio.screens.login.model.LoginNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.AuthenticationSvc.LoginResult
import com.solroro.studio.services.auth.AuthenticationSvc.LoginType
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Calendar

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Receives the login method screen's events as its SignInState.Listener. The navigation id is used
 * only once, in init, to look up cached params.
 */
class SignInViewModel(loginNavParamsId: LoginNavParams.Id) : ViewModel(), KoinComponent, SignInState.Listener {
    /**
     * Set from outside and may be null, so every use is a safe call. The keyboard is hidden before
     * the success dialog and when back closes a screen.
     */
    var keyboardController: SoftwareKeyboardController? = null
    /**
     * Counts pin submissions since the pin screen last opened. It is reset in showPinCodeScreen
     * and reported with each wrong pin.
     */
    private var pinCodeLoginAttempt: Int = 0

    /**
     * Kept for the age gate email retry and for the pin screen's open event.
     */
    private var lastEnteredEmail: String = ""
    /**
     * Token and provider are kept so that confirming the age gate can repeat the social login with
     * registration.
     */
    private var lastSocialToken: String = ""
    private var lastSocialProvider: String = ""

    private val pinCodeStateListener = PinCodeStateListener()
    private val ageGateStateListener = AgeGateStateListener()
    /**
     * The screens read these holders. Screens are switched by setting fields on the held objects,
     * not by assigning new ones.
     */
    private val uiStateHolder = mutableStateOf(SignInContainerState())
    private val pinCodeStateHolder = mutableStateOf(
        PinCodeState(
            listener = pinCodeStateListener,
            needHelpText = "PinNeedHelp".localized
        )
    )

    /**
     * Passes this view model as the listener, so onBtnSendClick, onSocialLogin and the other
     * overrides below receive the screen's events.
     */
    private val signInStateHolder = mutableStateOf(SignInState(this))
    /**
     * Reuses PinCodeState for the year entry, with a confirm button. Input is acted on only in
     * AgeGateStateListener.onConfirmBtnClick.
     */
    private val ageGateScreenStateHolder = mutableStateOf(
        PinCodeState(
            titleIconResource = R.drawable.pin_code_ic_age_gate,
            titleText = "AgeGateTitle".localized,
            useConfirmButton = true,
            needHelpText = "AgeGateHelp".localized,
            listener = ageGateStateListener
        )
    )

    private val authenticationSvc: AuthenticationSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val intercomSvc: IntercomSvc by inject()
    /**
     * Taken from the cached navigation params in init and passed to every authentication call. It
     * stays null if no params are found.
     */
    private var utmInfoModel: UtmInfoServerModel? = null

    val uiState get() = uiStateHolder.value
    val pinCodeState: PinCodeState get() = pinCodeStateHolder.value
    val signInState: SignInState get() = signInStateHolder.value
    var ageGateScreenState: PinCodeState
        get() = ageGateScreenStateHolder.value
        set(value: PinCodeState) {
            ageGateScreenStateHolder.value = value
        }

    init {
        // If nothing is cached under the id, the safe call leaves utmInfoModel null.
        val loginNavPrams = cacheSvc.removeData(loginNavParamsId, LoginNavParams::class.java)
        utmInfoModel = loginNavPrams?.utmInfo
    }

    /**
     * Hides the keyboard, then posts the dialog to the main looper 300 ms later. The flow
     * completes only when the user taps the button, which hides the dialog and then calls
     * onLoginSuccess.
     */
    private fun showSuccessDialogBox() {
        keyboardController?.hide()
        Handler(Looper.getMainLooper()).postDelayed({
            dialogBoxSvc.showRegularDialogBox(
                "SignInSuccessTitle".localized(),
                "SignInSuccessDescription".localized(),
                listOf(
                    DialogBoxButtonModel("DialogBoxGotIt".localized, DialogBoxButtonColor.Positive, {
                        dialogBoxSvc.forceHideDialogBox()
                        signInFlowSvc.onLoginSuccess()
                    })
                ))
        }, 300)
    }

    /**
     * Records which login kind to retry on confirm and clears any earlier year and wrong-entry
     * flag. Only the age gate and login method flags change.
     */
    private fun showAgeGateScreen(mode: LoginType) {
        ageGateStateListener.loginType = mode
        ageGateScreenState.enteredCode = ""
        ageGateScreenState.showWrongPin = false
        uiState.showAgeGateScreen = true
        uiState.showLoginMethodScreen = false
    }

    /**
     * Copies the email shown on the login screen into the pin state, because sendPinCode reads
     * userEmail from there. It also resets the attempt counter and earlier input.
     */
    private fun showPinCodeScreen() {
        pinCodeLoginAttempt = 0
        pinCodeState.userEmail = signInState.actualEmailText
        pinCodeState.enteredCode = ""
        pinCodeState.showWrongPin = false
        uiState.showPinCodeScreen = true
        uiState.showLoginMethodScreen = false
    }

    private fun showAgeRestrictionDialogBox() {
        dialogBoxSvc.showRegularDialogBox(
            "DialogBoxGenericErrorTitle".localized(),
            "AgeGateTooYoungDialogBoxDescription".localized(),
            listOf(DialogBoxButtonModel.GotIt)
        )
    }

    /**
     * Runs the suspend call in viewModelScope with the spinner shown around it. Success finishes
     * the flow directly, with no pin step. UserNotFound opens the age gate on a first try but
     * counts as an unknown error after registration. AgeRestriction shows the too-young dialog
     * only on a registration attempt. Error leaves the screen as it is.
     */
    private fun makeSocialLogin(token: String, providerType: String, registerNewUser: Boolean, year: Int? = null) {
        viewModelScope.launch {
            signInState.showSpinner = true
            val loginResult = authenticationSvc.loginSocial(token, providerType, utmInfoModel, registerNewUser, year)
             signInState.showSpinner = false

            when (loginResult) {
                LoginResult.Success -> {
                    Log.v("LOGIN_FLOW", "$providerType login success")
                    signInFlowSvc.onLoginSuccess()
                }
                LoginResult.UserNotFound -> {
                    if (registerNewUser) {
                        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. SignInViewModel"))
                        dialogBoxSvc.showUnknownError()
                    } else {
                        showAgeGateScreen(LoginType.Social)
                    }
                }
                LoginResult.AgeRestriction -> {
                    if (registerNewUser) {
                        showAgeRestrictionDialogBox()
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. SignInViewModel"))
                        dialogBoxSvc.showUnknownError()
                    }
                }
                LoginResult.Error -> {}
            }
        }
    }

    /**
     * Handles results the same way as makeSocialLogin, except that Success opens the pin code
     * screen instead of ending the flow.
     */
    private fun makeEmailLogin(email: String, registerNewUser: Boolean, year: Int? = null) {
        viewModelScope.launch {
            signInState.showSpinner = true
            val loginResult = authenticationSvc.loginWithEmail(email, registerNewUser, utmInfoModel, year)
            signInState.showSpinner = false
            when (loginResult) {
                LoginResult.Success -> {
                    // Success can come from the age gate retry, so that screen is closed before
                    // the pin screen opens.
                    uiState.showAgeGateScreen = false
                    showPinCodeScreen()
                }
                LoginResult.UserNotFound -> {
                    if (registerNewUser) {
                        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. SignInViewModel"))
                        dialogBoxSvc.showUnknownError()
                    } else {
                        showAgeGateScreen(LoginType.Email)
                    }
                }
                LoginResult.AgeRestriction -> {
                    if (registerNewUser) {
                        showAgeRestrictionDialogBox()
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. SignInViewModel"))
                        dialogBoxSvc.showUnknownError()
                    }
                }
                LoginResult.Error -> {}
            }
        }
    }

    /**
     * The age gate is checked before the pin screen. Each returns to the login method screen. Only
     * when neither is open does back cancel the whole flow. Both inner listeners forward their
     * back events here.
     */
    fun backPressed() {
        if (uiState.showAgeGateScreen) {
            keyboardController?.hide()
            uiState.showAgeGateScreen = false
            uiState.showLoginMethodScreen = true
            return
        }

        if (uiState.showPinCodeScreen) {
            keyboardController?.hide()
            uiState.showPinCodeScreen = false
            uiState.showLoginMethodScreen = true
            return
        }

        signInFlowSvc.onLoginCancelled()
    }

    override fun onSignInScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_login.screen_login_open())
    }

    /**
     * Remembered first, so a later age gate confirm can repeat this email login.
     */
    override fun onBtnSendClick(email: String) {
        lastEnteredEmail = email
        makeEmailLogin(email, false)
    }

    override fun onSocialLogin(provider: String, token: String) {
        analyticsSvc.log(CPXAnalyticsEvent.screen_login.btn_social_login(provider))

        lastSocialToken = token
        lastSocialProvider = provider

        makeSocialLogin(token, provider, false)
    }

    override fun onToolbarBackButton() {
        signInFlowSvc.onLoginCancelled()
    }

    override fun onGoogleLoginError() {
        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. SignInViewModel"))
        dialogBoxSvc.showUnknownError()
    }

    override fun onFacebookLoginError() {
        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. SignInViewModel"))
        dialogBoxSvc.showUnknownError()
    }

    /**
     * loginType stays null until showAgeGateScreen sets it. With null, a valid year does nothing.
     */
    inner class AgeGateStateListener : PinCodeState.Listener {
        var loginType: LoginType? = null

        override fun onPinEntered(pinCode: String) {
            // do nothing here, input is confirmed manually via the confirm button
        }

        override fun onConfirmBtnClick() {
            // Input shorter than pinSymbolsCount is ignored with no message.
            if (ageGateScreenState.enteredCode.length == ageGateScreenState.pinSymbolsCount) {
                // validate entered year between 1900 and the current year
                val year = ageGateScreenState.enteredCode.toIntOrNull()

                // toIntOrNull gives null for non-digits. With a four-digit field, "1899" fails the
                // lower bound, "1990" passes, and any year after the current one fails.
                if (year == null ||
                    year < 1900 ||
                    year > Calendar.getInstance().get(Calendar.YEAR)) {
                    dialogBoxSvc.showRegularDialogBox(
                        "AgeGateInvalidYearDialogBoxTitle".localized(),
                        "AgeGateInvalidYearDialogBoxDescription".localized(),
                        listOf(DialogBoxButtonModel.GotIt)
                    )

                    // Lets the user type over the rejected year. The return skips the login.
                    ageGateScreenState.allowRewrite = true
                    return
                }

                // Repeats the login that returned UserNotFound, now with registration and the
                // year.
                when (loginType) {
                    LoginType.Social -> {
                        this@SignInViewModel.makeSocialLogin(
                            lastSocialToken,
                            lastSocialProvider,
                            true,
                            year
                        )
                    }
                    LoginType.Email -> {
                        this@SignInViewModel.makeEmailLogin(
                            lastEnteredEmail,
                            true,
                            year
                        )
                    }
                    else -> {}
                }
            }
        }

        override fun onBackPressed() {
            this@SignInViewModel.backPressed()
        }

        override fun onToolBarHelpPressed() {
            intercomSvc.startIntercom()
        }

        override fun onPinCodeScreenVisible() {
            analyticsSvc.log(CPXAnalyticsEvent.screen_login_age_gate.screen_age_gate_open())
        }

        override fun onNeedHelpPressed() {
            dialogBoxSvc.showRegularDialogBox(
                "AgeGateHelpDialogBoxTitle".localized(),
                "AgeGateHelpDialogBoxDescription".localized(),
                listOf(DialogBoxButtonModel.GotIt)
            )
        }
    }

    /**
     * Unlike the age gate, this acts as soon as the full pin is entered.
     */
    inner class PinCodeStateListener : PinCodeState.Listener {
        override fun onPinEntered(pinCode: String) {
            viewModelScope.launch {
                pinCodeState.showLoading = true
                // Incremented before the call, so the first failure reports attempt 1.
                pinCodeLoginAttempt++
                val loginResult = authenticationSvc.sendPinCode(pinCodeState.userEmail, pinCode, utmInfoModel)
                // A false result logs the email and attempt count, then marks the pin as wrong.
                if (loginResult) {
                    showSuccessDialogBox()
                } else {
                    analyticsSvc.log(
                        CPXAnalyticsEvent.screen_login_pincode.pincode_login_error(
                            pinCodeState.userEmail,
                            pinCodeLoginAttempt
                        )
                    )
                    pinCodeState.wrongPinEntered()
                }

                // Cleared in both branches. On success the dialog is still pending on its 300 ms
                // delay at this point.
                pinCodeState.showLoading = false
            }
        }


        /**
         * Only calls the interface's implementation. The pin is submitted from onPinEntered, not
         * from a button.
         */
        override fun onConfirmBtnClick() {
            super.onConfirmBtnClick()
        }

        override fun onBackPressed() {
            this@SignInViewModel.backPressed()
        }

        override fun onPinCodeScreenVisible() {
            // Uses lastEnteredEmail, while the other pin events use pinCodeState.userEmail, which
            // is copied from the login screen text.
            analyticsSvc.log(CPXAnalyticsEvent.screen_login_pincode.screen_login_pincode_open(lastEnteredEmail))
        }

        override fun onToolBarHelpPressed() {
            intercomSvc.startIntercom()
            analyticsSvc.log(CPXAnalyticsEvent.screen_login_pincode.pincode_login_need_help())
        }
        /**
         * The dialog title is built with the email the pin was requested for.
         */
        override fun onNeedHelpPressed() {
            dialogBoxSvc.showRegularDialogBox(
                "PinEmailSentTitle".localized(pinCodeState.userEmail),
                "PinEmailSentDescription".localized(),
                listOf(DialogBoxButtonModel.GotIt)
            )
        }
    }
}
