/*
 * Renders one row of the space feed for a lazy list. For the given index it picks the post and
 * passes SpaceFeedItem flags taken from uiState, plus callbacks tied to that index. Index-specific
 * clicks go through small action objects that carry uiState and the index. Comment and delete
 * clicks go straight to listener methods.
 */
package com.solroro.studio.components.space

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.solroro.studio.components.pinchToZoomImage.PinchToZoomController
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.models.domain.SpacePostDomainModel

private class SpaceFeedItemsContent(
    private val items: List<SpacePostDomainModel>,
    private val uiState: SpaceUIState,
    private val pinchToZoomController: PinchToZoomController
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {

    override fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int
    ) {
        // The lazy list supplies index, and it must fall within items, because an index past the
        // end throws.
        val item = items[index]
        // isFinalItem checks against uiState.items rather than the items held here: with 5 items
        // only index 4 is final. Item clicks are enabled only for the Home or ParentSpaces hosts.
        SpaceFeedItem(
            feedItem = item,
            isPlaying = uiState.playingIndex == index,
            isFinalItem = index == uiState.items.size - 1,
            showReplyButton = uiState.showReplyButton,
            onCommentsButtonClick = uiState.listener::onCommentsButtonClick,
            isShowDeleteButton = uiState.showDeleteButtonForPost(item),
            onPostDeleteButtonClick = uiState.listener::onPostDeleteButtonClick,
            enabledItemClickAction = uiState.screenHost == SpaceScreenHost.Home || uiState.screenHost == SpaceScreenHost.ParentSpaces,
            isHomeScreenHost = uiState.screenHost == SpaceScreenHost.Home,
            listState = uiState.listState,
            onFeedItemClickAction = SpaceFeedItemClickAction(
                uiState = uiState,
                index = index
            ),
            pinchToZoomController = pinchToZoomController,
            onVisitExperienceClick = SpaceFeedVisitExperienceAction(
                uiState = uiState,
                index = index
            ),
            onAuthorClick = SpaceFeedAuthorClickAction(uiState = uiState, index = index)
        )
    }
}
