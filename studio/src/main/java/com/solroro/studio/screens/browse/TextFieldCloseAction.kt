/*
 * Forwards each call to the listener's text field close handler.
 */
package com.solroro.studio.screens.browse

private class TextFieldCloseAction(
    private val listener: BrowseUIState.Listener
) : () -> Unit {
    override fun invoke() {
        listener.onTextFieldCloseClick()
    }

}
