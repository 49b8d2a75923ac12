/*
 * Defines the roles of the login screen: email, social and token sign-in, plus PIN entry inherited
 * from IPinCodeSupportPresenter. The view triggers sign-in actions and the presenter drives the
 * model. The model answers through callbacks that flag a new account or plain success.
 */
package com.solroro.canvas.Contracts

import com.solroro.canvas.View.IBaseView

interface ILoginContract {
    interface IPresenter: IPinCodeSupportPresenter {
        fun loginFaceBookButtonClicked()
        fun loginGoogleButtonClicked()
        fun loginEmailButtonClicked()
        fun emailEntered(email: String)

        /**
         * isEventFlow is passed along with the credentials, so the same login call serves both the
         * normal flow and the event flow.
         */
        fun emailLogin(email: String, isEventFlow: Boolean)
        fun loginSocial(token: String, email: String, provider: String, isEventFlow: Boolean)

        fun loginByToken(token: String)
    }

    interface IView: IBaseView {
        fun showEmailFragment()
        fun showPinCodeFragment()
        fun signInFaceBook()
        fun signInGoogle()

        fun openMainApp()
        fun wrongPinCode()
        fun wrongEventCode()

        /**
         * These four view callbacks have empty default bodies, so an implementing view overrides
         * only the ones it needs.
         */
        fun loginSocialResult(isSuccess: Boolean) {}
        fun tokenReceived(isSuccess: Boolean) {}
        fun requestLoginForEvent() {}
        fun showError() {}
    }

    interface ILoginModel {
        fun loginByEmail(email: String, successListener: (newAccount: Boolean)->Unit, failListener: ()->Unit)
        fun proceedLoginWithPinCode(type: String, pinCode: String, listener: (ok: Boolean)->Unit)
        fun loginSocial(token: String, email: String, provider: String,
                        successListener: (newAccount: Boolean)->Unit, failListener: ()->Unit)
        fun loginByToken(token: String, listener: (success: Boolean)->Unit)
        /**
         * The callback keeps two results apart: whether the pin names an event, and whether the
         * check itself succeeded.
         */
        fun checkEvent(pin: String, callback: (isEvent: Boolean, ok: Boolean)->Unit)

        fun registerNewUser(callback: (ok: Boolean)->Unit)
        fun setEmail(email: String)
    }
}
