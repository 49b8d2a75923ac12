/*
 * Draws the strip entry at a lazy-list index: the live layout when the shared UI state flags a
 * live feed, the thumbnail layout otherwise. Image heights come from float holders that the caller
 * owns.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.StripItemDomainModel
import kotlin.jvm.internal.Ref

class CatFeedStripItem(
    private val items: List<StripItemDomainModel>,
    private val uiState: CatFeedStripUIState,
    private val liveStripImageHeight: Ref.FloatRef,
    private val viewModel: CatFeedStripViewModel,
    private val onItemClick: (destination: CatFeedItemNavigateModel) -> Unit,
    private val showCrowns: Boolean,
    private val stripImageHeight: Ref.FloatRef
) :
    @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie inside items; an index out of range throws instead of drawing
        // nothing.
        val item = items[i]

        // isLiveFeed is snapshot state, so changing it recomposes every visible item into the
        // other layout.
        if (uiState.isLiveFeed) {
            StripItemLiveView(
                item, onItemClick,
                posterUri = item.posterUri,
                name = item.name,
                isPaid = item.isPaid,
                showCrowns = showCrowns,
                height = liveStripImageHeight.element,
                width = 1.38f,
                publishDate = item.publishDate,
                onFinished = remember(viewModel) { viewModel::liveFinished }
            )

        }
        else {
            // The click lambda is remembered per callback and item, so it is rebuilt only when one
            // of them changes. Height is read from a plain FloatRef field, which is not state, so
            // changing that field alone does not recompose this item.
            StripItemView(
                onClick = remember(onItemClick, item) {
                    { onItemClick(item.itemToNavigate) }
                },
                thumbnailUri = item.thumbnailUri,
                name = item.name,
                isPaid = item.isPaid,
                showCrowns = showCrowns,
                height = stripImageHeight.element,
                aspectRatio = item.thumbnailAspectRatio
            )
        }
    }
}
