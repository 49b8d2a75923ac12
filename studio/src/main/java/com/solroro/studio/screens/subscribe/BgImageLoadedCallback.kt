/*
 * A no-argument function that forwards each call to listener.bgImageLoaded.
 */
package com.solroro.studio.screens.subscribe

private class BgImageLoadedCallback(
    private val listener: SubscribeUIState.Listener
): () -> Unit {
    override fun invoke() {
        listener.bgImageLoaded()
    }
}
