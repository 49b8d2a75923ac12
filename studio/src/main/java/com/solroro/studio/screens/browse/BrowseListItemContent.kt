/*
 * Renders one list row. It casts the item at the given index to a domain item and shows it as a
 * BrowseListItem with showCrowns from the UI state. Both row clicks and bookmark clicks go to the
 * listener, each carrying that item.
 */
package com.solroro.studio.screens.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solroro.studio.models.domain.ExperienceListDomainModel

private class BrowseListItemContent(
    private val items: List<Any>,
    private val uiState: BrowseUIState
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, p2: Int) {
        // Any other type at this index makes the cast throw ClassCastException.
        val item = items[p2] as ExperienceListDomainModel.Item
        BrowseListItem(
            item = item,
            showCrowns = uiState.showCrowns,
            onClick = { uiState.listener.onFeedItemClick(item) },
            onBookmarkButtonClick = { uiState.listener.onBookmarkButtonClick(item) }
        )
    }
}
