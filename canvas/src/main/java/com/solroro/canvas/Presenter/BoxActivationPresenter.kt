/*
 * Relays box-activation screen events to a BoxActivationModel and maps its results back onto the
 * view. The scan and manual-entry taps only switch fragments. A submitted pin leads either to the
 * connected screen or to one of two error messages.
 */
package com.solroro.canvas.Presenter

import com.solroro.canvas.Contracts.IBoxActivationContract
import com.solroro.canvas.Model.BoxActivationModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils

class BoxActivationPresenter(var v: IBoxActivationContract.IView) : IBoxActivationContract.IPresenter{
    val model: IBoxActivationContract.IModel = BoxActivationModel()
    var lastCode: String = ""

    override fun readyToScanClicked() {
        this.v.showScanFragment()
    }
    override fun proceedPinCode(type: String, pin: String, isEventFlow: Boolean, product: String) {
        lastCode = pin
        model.activateBox(pin, product, successListener = {
            v.showConnectedScreen()
        }, failListener = {error ->
            if (error != null){
                // A WRONG_KIT_VERSION error shows the product named in its data, while any other
                // code or a null error falls back to the wrong-pin message.
                if (error.code == "WRONG_KIT_VERSION") v.showWrongProductMessageBox(error.data?.get("product")?.asString)
                else v.showScanCodeWrongPinError()
            }
            else v.showScanCodeWrongPinError()
        }, forced = true)
    }
    override fun enterCodeManualClicked() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.enterCodeManuallyTapped)
        v.showPinCodeFragment()
    }
}
