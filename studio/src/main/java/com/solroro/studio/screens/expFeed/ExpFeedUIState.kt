/*
 * Holds the Compose state for the experience feed screen: the item list, scroll states, loading
 * and ribbon flags, and values derived from them. The properties are snapshot-backed, so any write
 * to them recomposes the screen, and user events go back out through Listener. Whether the feed is
 * live or coming-soon picks listState or gridState, whose scroll position sets
 * toolbarBackgroundAlpha and, through it, backgroundImageAlpha. The bottom bar flag is read from a
 * Koin-injected BottomBarSvc.
 */
package com.solroro.studio.screens.expFeed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExpFeedUIState(
    val listener: Listener,
    val bottomBarEnabled: Boolean
) :
    KoinComponent {
    /**
     * Resolved lazily by Koin on first access, so the service must be registered before
     * showBottomBar is first read.
     */
    private val bottomBarSvc: BottomBarSvc by inject()

    /**
     * Wrapping the service's state in derivedStateOf makes readers recompose when the service flag
     * changes.
     */
    val showBottomBar: State<Boolean> = derivedStateOf {
        bottomBarSvc.showBottomBar.value
    }

    /**
     * Pairs one domain item with fixed per-card layout values; these do not vary per item.
     */
    class ItemUIState(val item: ExperienceListDomainModel.Item) {
        val thumbnailAspectRatio: Float = 0.8f
        val thumbnailCornerRadius: Dp = 10.dp

        val nameLinesLimit = 2
        val infoOverlayPadding = PaddingValues(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp)
    }

    /**
     * A snapshot list, so adding, removing or replacing entries recomposes the feed.
     */
    val expFeedItems: SnapshotStateList<ItemUIState> = mutableStateListOf<ItemUIState>()
    val gridState = LazyGridState()
    val listState = LazyListState()

    var toolbarTitle by mutableStateOf<ToolbarConfig.Title?>(null)

    /**
     * Starts true so the loader shows until the owner clears it after the first load.
     */
    var showLoading by mutableStateOf(true)
    var refreshing by mutableStateOf(false)

    var showSubscribeRibbon by mutableStateOf(false)
    var subscribeRibbonText by mutableStateOf("HomeFeedSubscribe".localized)

    var contentLoaded by mutableStateOf(false)

    var showCrowns by mutableStateOf(false)

    val itemsHorizontalSpacing = 11.dp
    val horizontalPadding = 16.dp
    /**
     * Adds the toolbar height so the first item starts below the overlaid toolbar.
     */
    val contentTopPadding = 11.dp + toolbarHeight
    val itemsVerticalSpacing: Dp
        get() {
            // Grid feeds use 14.dp and list feeds 20.dp; because the getter reads state flags,
            // switching feed type recomposes readers.
            return if (!isLiveFeed && !isComingSoonFeed) 14.dp else 20.dp
        }

    var isLiveFeed by mutableStateOf(false)

    var isComingSoonFeed by mutableStateOf(false)

    // Fades the toolbar background in while the first item scrolls out of view;
    // live and coming-soon feeds use the list, other feeds the grid.
    val toolbarBackgroundAlpha: State<Float> = derivedStateOf {
        if(isLiveFeed || isComingSoonFeed) {
            if (listState.firstVisibleItemIndex != 0)
                1f
            else if (listState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx())
                1f
            else if (listState.firstVisibleItemScrollOffset < 0)
                0f
            else listState.firstVisibleItemScrollOffset / BaseScreenState.backgroundVisibilityScrollDistance.toPx()
        } else {
            if (gridState.firstVisibleItemIndex != 0)
                1f
            else if (gridState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx())
                1f
            else if (gridState.firstVisibleItemScrollOffset < 0)
                0f
            else gridState.firstVisibleItemScrollOffset / BaseScreenState.backgroundVisibilityScrollDistance.toPx()
        }
    }
    /**
     * The complement of the toolbar alpha, so the background image fades out as the toolbar fades
     * in.
     */
    val backgroundImageAlpha: State<Float> = derivedStateOf {
        1f - toolbarBackgroundAlpha.value
    }

    /**
     * Rebuilt on every read, so it always reflects the current toolbarTitle.
     */
    val toolbarConfig: ToolbarConfig
        get() = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            title = toolbarTitle,
            endItem = ToolbarItemConfig.help
        )

    interface Listener {
        fun onFeedItemClick(itemState: ItemUIState)

        // Has an empty default body, so implementers may leave it out.
        fun singleLiveFinished(itemState: ItemUIState) {}

        fun onRefresh()

        fun onSubscribeRibbonClick()

        fun onScreenOpen()

        fun onScreenVisible()
    }
}
