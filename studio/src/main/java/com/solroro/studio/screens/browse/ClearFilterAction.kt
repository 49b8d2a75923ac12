/*
 * Forwards each call to the listener's clear-filter handler.
 */
package com.solroro.studio.screens.browse

private class ClearFilterAction(
    private val listener: BrowseUIState.Listener
) : () -> Unit {
    override fun invoke() {
        listener.onClearFilterClick()
    }

}
