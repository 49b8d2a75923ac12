/*
 * Passes each focus change flag straight to the listener's text field focus handler.
 */
package com.solroro.studio.screens.browse

private class TextFieldFocusChangeAction(
    private val listener: BrowseUIState.Listener
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        listener.onTextFieldFocusChange(p1)
    }

}
