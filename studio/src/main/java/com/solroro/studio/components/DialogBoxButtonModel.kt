/*
 * Models one dialog button as text, colour role, optional action and an autoHide flag that
 * defaults to true, with ready-made Positive "got it" variants.
 */
package com.solroro.studio.components

import com.solroro.studio.utils.getLocalized

data class DialogBoxButtonModel(
    val text: String, val color: DialogBoxButtonColor = DialogBoxButtonColor.Neutral, val action: (() -> Unit)? = null,
    val autoHide: Boolean = true,
) {
    companion object {

        /**
         * The text is resolved once, when the companion is first initialized, and this shared
         * instance has no action.
         */
        val GotIt = DialogBoxButtonModel(
            "DialogBoxGotIt".getLocalized(), color = DialogBoxButtonColor.Positive,
        )

        fun gotIt(action: () -> Unit): DialogBoxButtonModel {
            return DialogBoxButtonModel("DialogBoxGotIt".getLocalized(), color = DialogBoxButtonColor.Positive, action = action)
        }
    }
}
