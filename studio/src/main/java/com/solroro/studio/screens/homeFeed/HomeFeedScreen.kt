/*
 * Shows the home feed as a horizontal pager of cat feed screens, with a toolbar and a feed strip
 * drawn over it. One UI state object from getHomeFeedUIState supplies the listener, per-page list
 * states, alpha and offset values. The strip state sets the pager's page count and starting page.
 * Page changes go back to the listener, and the state object moves the pager by changing its
 * scroll trigger.
 */
package com.solroro.studio.screens.homeFeed

import android.Manifest
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.CheckPermission
import com.solroro.studio.components.rateApp.RateAppView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.screens.catFeed.CatFeedScreen
import com.solroro.studio.screens.catFeed.components.CatFeedToolBar
import com.solroro.studio.screens.catFeed.components.HomeFeedStrip
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams
import com.solroro.studio.screens.catFeed.model.FeedType
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.toDp

@Composable
fun HomeFeedScreen(
    feedId: CatFeedId? = null,
) {
    val coroutineScope = rememberCoroutineScope()
    val uiState = getHomeFeedUIState(
        HomeFeedParams.Builder(coroutineScope).setFeedToNavigate(feedId?.rawValue).build()
    )
    // Rerunning whenever the remembered scope changes keeps the state object launching work in
    // this composition's scope.
    LaunchedEffect(coroutineScope) {
        uiState.coroutineScope = coroutineScope
    }
    ScreenLifecycleAnalyticsEvents(
        onScreenOpen = uiState.listener::onScreenOpen,
        onScreenVisible = uiState.listener::onScreenVisible,
        onScreenClose = uiState.listener::onScreenClose,
    )

    // Remembered with no keys, so it is read once and the pager and strip share the same object.
    val state = remember { uiState.listener.homeFeedStripUIState }
    // The page count is a lambda, so the pager follows later changes to the item list; the initial
    // page is only used when the pager state is first created.
    val pagerState = rememberPagerState(
        initialPage = state.selectedItemIndex,
        pageCount = { state.items.size },
    )

    // Runs again each time the current page changes, reporting the new index.
    LaunchedEffect(pagerState.currentPage) {
        uiState.listener.onPagerCurrentPageUpdated(pagerState.currentPage)
    }

    // Runs on first composition and again on every trigger change, jumping without animation to
    // pageToScroll as read at that moment.
    LaunchedEffect(uiState.pageAnimationTrigger) {
        pagerState.scrollToPage(uiState.pageToScroll)
    }

    HorizontalPager(state = pagerState) { page ->
        val catFeedParams = CatFeedNavParams(
            feedId = state.items[page].feedId,
            feedType = FeedType.Home,
        )
        // Pages with no stored list state, such as indexes beyond listStates, share
        // defaultListState.
        val renverseListState = uiState.listStates.getOrElse(page) { uiState.defaultListState }
        CatFeedScreen(
            null,
            navParams = catFeedParams,
            listState = renverseListState,
            onBookmarkClick = uiState.listener::onBookmarkClick,
        )
    }

    // A full-screen cover in the background colour: alpha 0 leaves the pager visible and alpha 1
    // hides it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(uiState.fadeOverlayAlpha.value)
            .background(AppColor.backgroundMain)
    )

    Box(modifier = Modifier.offset(y = uiState.toolbarOffsetY.toDp())) {
        // Its height adds 53 dp to the status bar and toolbar heights so it also sits behind the
        // strip.
        Box(
            modifier = Modifier
                .alpha(uiState.toolbarTopStateBackgroundAlpha.value)
                .background(AppColor.backgroundMain)
                .fillMaxWidth()
                .height(UI.statusBarHeight + toolbarHeight + 53.dp)
        )
        Column {
            with(UI) {
                Spacer(statusBarHeight)
            }
            CatFeedToolBar(null, controller = uiState.catFeedToolBarController)
        }
        // Because it comes after the toolbar in this Box, a higher alpha here covers the toolbar.
        Box(
            modifier = Modifier
                .alpha(uiState.toolbarBackgroundAlpha.value)
                .background(AppColor.backgroundMain)
                .fillMaxWidth()
                .height(UI.statusBarHeight + toolbarHeight + 53.dp)
        )
        // The 5 dp padding places the strip just below the toolbar, and it shares the pager's
        // strip state.
        HomeFeedStrip(
            modifier = Modifier.padding(
                top = 5.dp + UI.statusBarHeight + toolbarHeight,
            ),
            uiState = state,
        )
    }

    // The notification permission exists only from API 33, and both callbacks do nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        CheckPermission(Manifest.permission.POST_NOTIFICATIONS, {}) {
        }
    }

    RateAppView(uiState = uiState.rateAppSvc.rateAppUIState)
}
