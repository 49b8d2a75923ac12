/*
 * Forwards each search text change, as the full TextFieldValue including selection, to the
 * listener unchanged.
 */
package com.solroro.studio.screens.browse

import androidx.compose.ui.text.input.TextFieldValue

private class SearchTextChangeAction(
    private val listener: BrowseUIState.Listener
) : (TextFieldValue) -> Unit {
    override fun invoke(p1: TextFieldValue) {
        listener.onSearchTextChange(p1)
    }

}
