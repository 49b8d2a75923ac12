/*
 * A no-argument function that forwards each call to listener.onTermsClick.
 */
package com.solroro.studio.screens.subscribe

private class TermsClickCallback(
    private val listener: SubscribeUIState.Listener
): () -> Unit {
    override fun invoke() {
        listener.onTermsClick()
    }
}
