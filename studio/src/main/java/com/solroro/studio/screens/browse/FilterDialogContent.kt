/*
 * Composable body for the filter dialog. It renders FilterDialogBoxContent with the filter UI
 * state read from the listener on each invocation.
 */
package com.solroro.studio.screens.browse

import androidx.compose.runtime.Composable

import com.solroro.studio.screens.browse.components.FilterDialogBoxContent

private class FilterDialogContent(
    private val uiState: BrowseUIState
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        FilterDialogBoxContent(uiState.listener.filterUiState)
    }
}
