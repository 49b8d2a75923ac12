/*
 * A no-argument function that forwards each call to listener.onSubscribeBtnClick.
 */
package com.solroro.studio.screens.subscribe

private class SubscribeBtnClickCallback(
    private val listener: SubscribeUIState.Listener
) : () -> Unit {
    override fun invoke() {
        listener.onSubscribeBtnClick()
    }
}
