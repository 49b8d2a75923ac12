/*
 * Renders one grid cell. It takes the item at the given index, casts it to a domain item and shows
 * it as a BrowseGridItem. A click on that cell reports the item to the UI state's listener.
 */
package com.solroro.studio.screens.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.solroro.studio.models.domain.ExperienceListDomainModel

private class BrowseGridItemContent(
    private val items: List<Any>,
    private val uiState: BrowseUIState
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, p2: Int) {
        // If items holds any other type at this index, the cast throws ClassCastException.
        val item = items[p2] as ExperienceListDomainModel.Item
        BrowseGridItem(
            item = item,
            onClick = { uiState.listener.onFeedItemClick(item) }
        )
    }
}
