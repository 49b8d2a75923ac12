/*
 * Groups the presenter, view and model roles of a screen that activates a box with a code. The
 * presenter also takes PIN entry through IPinCodeSupportPresenter.
 */
package com.solroro.canvas.Contracts

import com.solroro.canvas.Model.DataModels.ErrorResponseDataModel

interface IBoxActivationContract {

    interface IPresenter : IPinCodeSupportPresenter {
        fun enterCodeManualClicked()
        fun readyToScanClicked()
    }

    interface IView {
        fun showWrongProductMessageBox(product: String?)
        fun showPinCodeFragment()
        fun showConnectedScreen()
        fun showScanFragment()
        fun showError()
        fun showScanCodeWrongPinError()
    }

    interface IModel {
        /**
         * Returns nothing: success and failure come back through the two listeners, and only
         * failure carries an ErrorResponseDataModel.
         */
        fun activateBox(code: String, product: String, successListener: () -> Unit, failListener: (ErrorResponseDataModel?) -> Unit, forced: Boolean)
    }
}
