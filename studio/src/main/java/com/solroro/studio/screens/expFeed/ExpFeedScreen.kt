/*
 * Renders an experience feed screen: ExpFeedScreen builds a UI state from the navigation id, sends
 * screen-open and screen-visible analytics to its listener, and fills a BaseScreen with either a
 * single-column list or a two-column pull-to-refresh grid. Both layouts get the same padding,
 * built from the status bar, system nav bar and bottom bar heights, and send item clicks to the
 * same listener. An animated bottom bar and a subscribe ribbon follow the feed inside the screen
 * content.
 */
package com.solroro.studio.screens.expFeed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.HomeScreenRibbon
import com.solroro.studio.components.HomeScreenRibbonParams
import com.solroro.studio.components.LiveExperienceFeedItem
import com.solroro.studio.components.bottomBar.BottomBarView
import com.solroro.studio.components.bottomBar.BottomBarState
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.screens.expFeed.components.ExpFeedItemButton
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents

@Composable
fun ExpFeedScreen(expFeedParamsId: String) {
    // The raw string id is wrapped in ExpFeedNavParams.Id; the returned state supplies the flags,
    // paddings, scroll states and listener used by every composable here.
    val uiState = getExpFeedUIState(ExpFeedNavParams.Id(expFeedParamsId))
    ScreenLifecycleAnalyticsEvents(
        onScreenOpen = uiState.listener::onScreenOpen,
        onScreenVisible = uiState.listener::onScreenVisible
    )

    val sbHeight = UI.statusBarHeight
    val navMenuBarHeight = UI.navBarHeight

    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = AppColor.background4,
        isLoading = uiState.showLoading,
        showBottomBar = uiState.bottomBarEnabled,
        bottomBarSelectedTab = BottomBarSvc.BottomBarTab.None,
        backgroundImageRes = R.drawable.app_background_default,
        imageAlpha = uiState.backgroundImageAlpha,
        overlayAlpha = uiState.toolbarBackgroundAlpha,
        showBackgroundImage = true
    ) {
        // The top padding adds the status bar height so the first row starts below it, e.g. a 56dp
        // contentTopPadding with a 24dp status bar gives 80dp. The bottom adds the bottom bar's
        // content padding plus the system nav bar, so the last items can scroll clear of the
        // bottom bar.
        val padding = PaddingValues(
            start = uiState.horizontalPadding,
            top = (uiState.contentTopPadding + sbHeight),
            end = uiState.horizontalPadding,
            bottom = (BottomBarState.contentPadding + navMenuBarHeight)
        )
        // Live and coming-soon feeds both use the column; every other feed uses the grid, which is
        // the only layout with pull-to-refresh.
        if (uiState.isLiveFeed || uiState.isComingSoonFeed) LiveExpFeedColumn(uiState, padding)
        else ExpFeedGrid(uiState, padding)

        // The offset lambdas return the bar's full height, so it slides in from entirely below the
        // bottom edge and leaves the same way. Reading showBottomBar.value makes this recompose
        // when that state changes.
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.BottomCenter),
            visible = uiState.showBottomBar.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            BottomBarView()
        }

        HomeScreenRibbon(
            text = uiState.subscribeRibbonText,
            visible = uiState.showSubscribeRibbon,
            onClick = uiState.listener::onSubscribeRibbonClick,
            animate = false,
            params = HomeScreenRibbonParams.subscribeRibbon
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ExpFeedGrid(uiState: ExpFeedUIState, contentPadding: PaddingValues) {
    // The refresh state follows uiState.refreshing: a pull calls listener.onRefresh, and the
    // indicator keeps spinning until the state reports refreshing as false again.
    val pullRefreshState = rememberPullRefreshState(uiState.refreshing, uiState.listener::onRefresh)
    Box(Modifier.pullRefresh(pullRefreshState)) {
        // Fixed(2) always splits the width into two equal columns, whatever the screen size.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = uiState.gridState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(uiState.itemsVerticalSpacing),
            horizontalArrangement = Arrangement.spacedBy(uiState.itemsHorizontalSpacing)
        ) {
            items(uiState.expFeedItems) { feedItem ->
                ExpFeedItemButton(
                    action = { uiState.listener.onFeedItemClick(feedItem) },
                    uiState = feedItem,
                    showPaid = uiState.showCrowns
                )
            }
        }
        // The indicator is pushed down by the grid's own top padding, so it shows below the status
        // bar and top spacing instead of being hidden behind them.
        PullRefreshIndicator(uiState.refreshing, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(top = contentPadding.calculateTopPadding()))
    }
}

/**
 * Scrolls with listState rather than gridState, so each layout keeps its own scroll position.
 */
@Composable
fun LiveExpFeedColumn(uiState: ExpFeedUIState, contentPadding: PaddingValues) {
    LazyColumn(
        state = uiState.listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(uiState.itemsVerticalSpacing)
    ) {
        // Each row reads its display fields from the wrapped domain item, and onFinished tells the
        // listener when that single live item reports it has finished.
        items(uiState.expFeedItems) { feedItem ->
            val item: ExperienceListDomainModel.Item = feedItem.item
            LiveExperienceFeedItem(
                publishDate = item.publishDate,
                extraUri = item.instructorAvatar,
                expName = item.name,
                isLiveItem = item.isLive,
                isPremium = item.isPaid,
                uri = item.posterUrl,
                hasCrown = uiState.showCrowns,
                action = { uiState.listener.onFeedItemClick(feedItem) },
                onFinished = { uiState.listener.singleLiveFinished(feedItem) }
            )
        }
    }
}
