/*
 * Routes the login screen's actions (email, social sign-in, token, event code and PIN entry) to
 * the login model, and turns each asynchronous model callback into one view step: open the main
 * app, show the PIN screen, ask for a login, or report an error. The branches share state through
 * AppConfig, reading and writing the token, the stored eventCode and the event-login flag. An
 * email or social lookup that finds no account always goes through registerNewUser. Every
 * successful event path, including a new registration in the event flow, finishes in
 * eventLoginSuccess.
 */
package com.solroro.canvas.Presenter

import com.solroro.canvas.Contracts.ILoginContract
import com.solroro.canvas.Model.LoginModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Fragment.Login.LoginPinCodeFragment

class LoginPresenter(v: ILoginContract.IView) : BasePresenter(v), ILoginContract.IPresenter {
    var v = v
    private var loginModel: ILoginContract.ILoginModel = LoginModel()

    override fun emailEntered(email: String) {
        loginModel.setEmail(email)
    }

    override fun emailLogin(email: String, isEventFlow: Boolean) {
        loginModel.loginByEmail(
            email,
            successListener = { haveAccount -> handleEmailLoginResult(haveAccount, isEventFlow) },
            failListener = { v.showError() })
    }

    /**
     * A missing account goes to registration. An existing account outside the event flow goes to
     * the PIN screen. Inside the event flow, a non-empty AppConfig.token sets the event flag and
     * opens the app, and an empty token falls back to the PIN screen.
     */
    private fun handleEmailLoginResult(haveAccount: Boolean, isEventFlow: Boolean) {
        if (haveAccount) {
            if (isEventFlow) {
                when {
                    AppConfig.token != "" -> {
                        AppConfig.setIsEventLogin(true)
                        v.openMainApp()
                    }
                    else -> v.showPinCodeFragment()
                }
            } else v.showPinCodeFragment()
        } else registerNewUser(isEventFlow)
    }

    override fun eventCodeEntered(code: String) {
        loginModel.checkEvent(code) { result, event ->
            if (result) {
                // The code is stored before branching, so both the requested login and the main
                // app can read it later.
                AppConfig.eventCode = code

                // Example: a valid event code while AppConfig.token is empty asks the view for a
                // login, while a valid code that isn't an event opens the app at once.
                if (event && AppConfig.token == "") v.requestLoginForEvent()
                else eventLoginSuccess()

            } else v.wrongEventCode()
        }
    }

    /**
     * The type is compared with PinCodeType enum names. Event and EventCode both store the PIN as
     * the event code, but only Event goes through eventLoginSuccess and logs analytics. Permit
     * just opens the app, and a correct PIN of any other type opens nothing.
     */
    override fun proceedPinCode(type: String, pin: String, isEventFlow: Boolean, product: String) {
        loginModel.proceedLoginWithPinCode(type, pin) { result ->
            if (result) {                           // PIN CODE IS OK
                if (isEventFlow) {
                    // The flag is set before the type branches, so Permit and EventCode logins in
                    // the event flow also open the app marked as event logins.
                    AppConfig.setIsEventLogin(true)
                }
                if (type == LoginPinCodeFragment.PinCodeType.Event.name) {     // IS EVENT ENTER
                    AppConfig.eventCode = pin
                    eventLoginSuccess()
                } else if (type == LoginPinCodeFragment.PinCodeType.Permit.name) {
                    v.openMainApp()
                } else if (type == LoginPinCodeFragment.PinCodeType.EventCode.name) {
                    AppConfig.eventCode = pin
                    v.openMainApp()
                }
            } else {                    // PIN CODE IS WRONG
                // A wrong PIN of the Event type is reported as a wrong event code, and every other
                // type as a wrong PIN.
                if (type == LoginPinCodeFragment.PinCodeType.Event.name) v.wrongEventCode()
                else v.wrongPinCode()
            }
        }
    }

    /**
     * Shared finish for successful event entry: it sets the event flag, logs the valid-code event
     * with the login screen as location, then opens the app.
     */
    private fun eventLoginSuccess() {
        AppConfig.setIsEventLogin(true)
        AnalyticsUtils.logAmplitudeEvent(
            AnalyticsTypes.Event.enteredValidEventCode,
            hashMapOf(AnalyticsTypes.Parameter.location to AnalyticsTypes.Screen.login)
        )
        v.openMainApp()
    }

    override fun loginByToken(token: String) {
        loginModel.loginByToken(token) { response ->
            v.tokenReceived(response)
        }
    }

    override fun loginSocial(token: String, email: String, provider: String, isEventFlow: Boolean) {
        loginModel.loginSocial(token, email, provider,
            {   haveAccount ->
                // mark the login as an event login when it comes from the event flow
                if (isEventFlow) AppConfig.setIsEventLogin(true)
                // An existing social account is handed back to the view instead of opening the app
                // here, while a new one is registered with the same event-flow flag.
                if (haveAccount) {
                    v.loginSocialResult(haveAccount)
                }
                else run {
                    registerNewUser(isEventFlow)
                }
            })
            {
                v.showError()
            }
    }

    /**
     * In the event flow, success goes through eventLoginSuccess so the analytics event is logged.
     * Otherwise success opens the app directly.
     */
    fun registerNewUser(isEventFlow: Boolean) {
        loginModel.registerNewUser { success ->
            if (success) {
                if (isEventFlow)
                    eventLoginSuccess()
                else
                    v.openMainApp()
            } else
                v.showError()
        }
    }

    override fun loginEmailButtonClicked() {
        // Only the email button logs analytics, while the Facebook and Google buttons just hand
        // off to the view.
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.loginEmailClicked)
        v.showEmailFragment()
    }

    override fun loginFaceBookButtonClicked() {
        v.signInFaceBook()
    }

    override fun loginGoogleButtonClicked() {
        v.signInGoogle()
    }

}
