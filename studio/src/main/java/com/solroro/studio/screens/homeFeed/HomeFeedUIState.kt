/*
 * Holds the home feed screen's Compose state, which the view model writes and the UI reads. Each
 * strip tab owns a LazyListState in listStates, and listState resolves the one for
 * currentPageIndex, so scroll reads follow the current page. Two derived states turn scroll data
 * into toolbar alphas, one from the hide offset and one from the first item's scroll.
 */
package com.solroro.studio.screens.homeFeed

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.screens.catFeed.components.CatFeedToolBarController
import com.solroro.studio.screens.catFeed.components.HomeFeedStripUIState
import com.solroro.studio.services.RateAppSvc
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HomeFeedUIState internal constructor(val listener: Listener): KoinComponent {
    val rateAppSvc: RateAppSvc by inject()
    // feed list
    var coroutineScope: CoroutineScope? = null

    // toolbar
    val catFeedToolBarController = CatFeedToolBarController()
    val minimumToolbarScrollOffset = (-toolbarHeight - 3.dp).toIntPx() // scroll slightly past the toolbar height

    // page pager
    // List state for tracking scroll position for each page
    val defaultListState = LazyListState()
    var listStates = arrayListOf(defaultListState)
    /**
     * Falls back to defaultListState when currentPageIndex has no entry yet; listStates starts
     * with only that state until the view model appends one per extra tab.
     */
    val listState
        get() = if (currentPageIndex in listStates.indices) {
            listStates[currentPageIndex]
        } else {
            defaultListState
        }

    var currentPageIndex by mutableStateOf(0)
    var pageToScroll by mutableIntStateOf(0)
    /**
     * Flipped rather than set, so each programmatic page change yields a new value even when
     * pageToScroll is unchanged.
     */
    var pageAnimationTrigger by mutableStateOf(false)

    // toolbar hide animation
    var toolbarOffsetY by mutableStateOf(0)
    var fadeOverlayAlpha = Animatable(0f)
    /**
     * toolbarOffsetY stays between minimumToolbarScrollOffset and 0, so this runs from 0 when
     * shown to 1 when fully hidden; for example, -50 over -200 gives 0.25.
     */
    val toolbarBackgroundAlpha: State<Float> = derivedStateOf {
        toolbarOffsetY / minimumToolbarScrollOffset.toFloat()
    }
    // toolbar topState background alpha
    val toolbarTopStateBackgroundAlpha: State<Float> = derivedStateOf {
        // At the first item the alpha is its scroll offset over the toolbar height, capped at 1;
        // once the first item is passed it is always 1.
        if (listState.firstVisibleItemIndex == 0){
            if (listState.firstVisibleItemScrollOffset > toolbarHeight.toPx()) {
                1f
            } else if (listState.firstVisibleItemScrollOffset < 0) {
                0f
            } else {
                listState.firstVisibleItemScrollOffset / toolbarHeight.toPx()
            }

        } else {
            1f
        }
    }


    interface Listener {
        val homeFeedStripUIState: HomeFeedStripUIState
        fun onScreenOpen()
        fun onScreenVisible()
        fun onScreenClose()
        fun onPagerCurrentPageUpdated(page: Int)
        fun onBookmarkClick()
    }
}
