/*
 * Forwards each call to the listener's text field back handler.
 */
package com.solroro.studio.screens.browse

private class TextFieldBackAction(
    private val listener: BrowseUIState.Listener
) : () -> Unit {
    override fun invoke() {
        listener.onTextFieldBackClick()
    }

}
