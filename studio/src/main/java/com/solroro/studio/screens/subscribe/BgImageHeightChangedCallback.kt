/*
 * Wraps the listener as an (Int) -> Unit function forwarding each height.
 */
package com.solroro.studio.screens.subscribe

private class BgImageHeightChangedCallback(
    private val listener: SubscribeUIState.Listener
): (Int) -> Unit {
    override fun invoke(height: Int) {
        listener.bgImageHeightChanged(height)
    }
}
