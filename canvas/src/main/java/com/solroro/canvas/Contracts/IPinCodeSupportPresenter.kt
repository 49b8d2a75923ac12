/*
 * Shared PIN entry for presenters; eventCodeEntered does nothing unless overridden.
 */
package com.solroro.canvas.Contracts

interface IPinCodeSupportPresenter {
    fun proceedPinCode(type: String, pin: String, isEventFlow: Boolean = false, product: String = "")
    fun eventCodeEntered(code: String) {}
}
