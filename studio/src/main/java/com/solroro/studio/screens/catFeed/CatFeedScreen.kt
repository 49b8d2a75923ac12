/*
 * Builds a feed screen from navigation params or an id, then lays out a pull-to-refresh list of
 * feed items over a shared base screen, with a sliding bottom-bar slot, a promo ribbon and a
 * fading overlay. The chosen UI state object carries all data and a listener, and every user
 * action (refresh, item click, dismiss, ribbon click, back press) is forwarded to that listener.
 * Before anything is drawn, the caller's title callback and list state are written onto the UI
 * state, so the list and its per-item visibility checks read the same scroll state the caller
 * owns. CatFeedList turns each feed item into a row with remembered callbacks, exit animations and
 * spacing.
 */
package com.solroro.studio.screens.catFeed

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.HomeScreenRibbon
import com.solroro.studio.components.HomeScreenRibbonParams
import com.solroro.studio.components.bottomBar.BottomBarState
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.UIElementType
import com.solroro.studio.screens.catFeed.components.CatFeedItem
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams
import com.solroro.studio.screens.catFeed.model.FeedType
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents

/**
 * When both are given, navParams wins and data is ignored; the UI state is resolved on every
 * recomposition, and the two property writes below repeat each time.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CatFeedScreen(
    data: CatFeedNavParams.Id?,
    navParams: CatFeedNavParams? = null,
    listState: LazyListState = rememberLazyListState(),
    onTitleUpdated: ((ToolbarConfig.Title) -> Unit)? = null,
    onBookmarkClick: (() -> Unit)? = null
) {
    (if (navParams != null) getFeedUIState(navParams) else getFeedUIState(data)).apply {
        this.onTitleUpdated = onTitleUpdated
        // CatFeedList reads the list state back from the UI state rather than from a parameter, so
        // this assignment must happen before the list is composed.
        this.listState = listState
    }.let { uiState ->
        ScreenLifecycleAnalyticsEvents(
            uiState.listener::onScreenOpen,
            uiState.listener::onScreenVisible
        )

        // Window insets are disabled on the base screen, so these bar heights are added to the
        // list padding by hand below.
        val statusBarHeight = UI.statusBarHeight
        val navBarHeight = UI.navBarHeight

        // Only the Regular feed type gets a toolbar config and a toolbar-driven overlay alpha;
        // every other type gets no toolbar and a constant overlay alpha of zero.
        BaseScreen(
            config = if (uiState.feedType == FeedType.Regular) uiState.getRegularToolbarConfig() else null,
            applyWindowInsets = false,
            backgroundColor = AppColor.backgroundMain,
            backgroundImageRes = uiState.backgroundResource,
            backgroundBitmap = uiState.backgroundBitmap,
            imageAlpha = uiState.backgroundImageAlpha,
            overlayAlpha = if (uiState.feedType == FeedType.Regular) uiState.toolbarBackgroundAlpha else constantStateOf(
                0f
            ),
            showBackgroundImage = true,
            isLoading = uiState.showLoading,
            showBottomBar = true,
            bottomBarSelectedTab = uiState.bottomBarSelectedTab,
        ) {
            // Main content
            val pullRefreshState = rememberPullRefreshState(uiState.refreshing, uiState.listener::onRefresh)
            // The top padding stacks the state's content offset on the status bar, for example
            // 56dp plus 24dp gives 80dp; the bottom padding likewise stacks the bottom bar's
            // content padding on the navigation bar.
            CatFeedList(
                state = uiState,
                paddingValues = PaddingValues(
                    top = uiState.contentPaddingTop + statusBarHeight,
                    bottom = BottomBarState.contentPadding + navBarHeight
                ),
                onBookmarkClick = onBookmarkClick,
                modifier = Modifier.pullRefresh(pullRefreshState)
            )
            // It uses the same top offset as the list, so the spinner appears just above the first
            // item rather than under the status bar.
            PullRefreshIndicator(uiState.refreshing, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(top = uiState.contentPaddingTop + statusBarHeight))

            // Reading the value here makes this content recompose whenever the state's bottom-bar
            // flag changes.
            val bottomBarVisible = uiState.showBottomBar.value
            // An offset equal to the full height makes the bar slide up from just off its own
            // bottom edge, and the exit below reverses that.
            val bottomBarEnter = slideInVertically(initialOffsetY = { it })

            AnimatedVisibility(
                modifier = Modifier
                    .align(Alignment.BottomCenter),
                visible = bottomBarVisible,
                enter = bottomBarEnter,
                exit = slideOutVertically(targetOffsetY = { it })
            ) {
                // BottomBar component placeholder
            }

            // The ribbon shows if either flag is set; when both are set, the subscribe params win
            // because they are checked first.
            val shouldShowRibbon = uiState.showSubscribeRibbon || uiState.showClaimGiftRibbon
            val ribbonText = uiState.ribbonText
            // Keyed on the listener, so the ribbon receives the same function reference across
            // recompositions until the listener itself changes.
            val ribbonListener = remember(uiState.listener) {
                uiState.listener::onRibbonClick
            }
            val ribbonParams = if (uiState.showSubscribeRibbon)
                HomeScreenRibbonParams.subscribeRibbon
            else
                HomeScreenRibbonParams.claimGiftRibbon

            HomeScreenRibbon(
                text = ribbonText,
                visible = shouldShowRibbon,
                onClick = ribbonListener,
                animate = uiState.animateRibbon,
                params = ribbonParams
            )

            // Shown only while the feed is hidden, fading in and out over 300 ms.
            AnimatedVisibility(
                visible = !uiState.showFeed,
                enter = fadeIn(animationSpec = tween(300)),
                exit = fadeOut(animationSpec = tween(300))
            ) {
                // This AnimatedVisibility is used to take full width of container
                // in this case entire screen.
            }
        }

        // Back is intercepted only when no dialog is visible and the Categories tab is selected;
        // otherwise the press goes to whatever other back handlers exist.
        val backHandlerEnabled =
            !uiState.dialogBoxSvc.uiState.visible.value && uiState.bottomBarSelectedTab == BottomBarSvc.BottomBarTab.Categories

        BackHandler(backHandlerEnabled) {
            uiState.listener.onBackPress()
        }
    }
}

@Composable
private fun CatFeedList(
    state: CatFeedUIState,
    paddingValues: PaddingValues,
    onBookmarkClick: (() -> Unit)?,
    modifier: Modifier
) {
    val gridState = state.listState
    LazyColumn(
        modifier = modifier,
        state = gridState,
        contentPadding = paddingValues,
    ) {
        val itemsToDisplay = state.feedItems

        // Rows are keyed by the item id's raw value, which must be unique in the list; the same
        // key is matched against visible items further down.
        itemsIndexed(
            items = itemsToDisplay,
            key = { index, item -> item.id.rawValue }
        ) { index, feedItem ->
            AnimatedVisibility(
                visible = feedItem.visible,
                enter = EnterTransition.None,
                exit = if (feedItem.hideAnimationEnabled) {
                    // The fade runs first and the shrink is delayed by the fade's length, so with
                    // a 200 ms fade and a 300 ms shrink the row disappears over 500 ms in total.
                    fadeOut(
                        animationSpec = tween(
                            durationMillis = state.itemFadeOutDuration
                        )
                    ) + shrinkVertically(
                        animationSpec = tween(
                            durationMillis = state.itemShrinkDuration,
                            delayMillis = state.itemFadeOutDuration,
                            easing = FastOutSlowInEasing
                        )
                    )
                } else ExitTransition.None
            ) {
                val itemModifier = Modifier.fillMaxWidth()

                // Strip items get no gap, the last item never does
                val bottomSpacing = when {
                    // The checks run in order, so the last item gets no gap even when it is a
                    // Title (8dp) or a regular item (16dp).
                    index == state.feedItems.size - 1 -> 0.dp
                    feedItem.uiElement.type == UIElementType.Strip -> 0.dp
                    feedItem.type == CatFeedItemDomainModel.ItemType.Title -> 8.dp
                    else -> 16.dp
                }

                // Create stable callbacks using remember with proper dependencies
                val onClickCallback = remember(state, feedItem) {
                    {
                        state.listener.onFeedItemClick(
                            feedItem.toNavigateModel()
                        )
                    }
                }
                // It does not capture the feed item, because the strip supplies its own navigate
                // model, so it is keyed only on the state.
                val onStripItemClickCallback = remember(state) {
                    { stripItem: CatFeedItemNavigateModel -> state.listener.onFeedItemClick(stripItem) }
                }
                // The feed name passed up by the strip's "more" action is forwarded together with
                // this item's navigate model.
                val onFeedNameClick = remember(state, feedItem) {
                    { feedName: String ->
                        state.listener.onFeedItemClick(
                            feedItem.toNavigateModel(),
                            feedName
                        )
                    }
                }
                val onDismissCallback = remember(state, feedItem) {
                    { state.listener.onDismiss(feedItem) }
                }
                // Keyed on the index, which is what the listener receives, so a row that moves to
                // a new position gets a callback reporting that position.
                val onBitmapLoaded = remember(state, index) {
                    { bitmap: Bitmap? -> state.listener.onFeedItemLoaded(index, bitmap) }
                }
                // The explicit type parameter keeps the lambda typed as a no-argument Unit
                // function; it is rebuilt only when the caller's bookmark callback changes.
                val onBookmarkClickCallback = remember<() -> Unit>(onBookmarkClick) {
                    { onBookmarkClick?.invoke() }
                }

                Column(
                    modifier = itemModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    CatFeedItem(
                        enabled = !feedItem.disabled,
                        action = onClickCallback,
                        onStripItemClick = onStripItemClickCallback,
                        onStripMoreClick = onFeedNameClick,
                        onDismiss = onDismissCallback,
                        feedItem = feedItem,
                        onItemLoaded = onBitmapLoaded,
                        onBookMarkClick = onBookmarkClickCallback,
                        isBookmarked = state.showCrowns,
                        visible = remember {
                            // The boolean is recomputed whenever the layout info changes, but
                            // readers are only notified when it flips between true and false.
                            derivedStateOf {
                                // An item counts as visible if any laid-out item carries the same
                                // key this row was given in itemsIndexed.
                                state.listState.layoutInfo.visibleItemsInfo.any { it.key == feedItem.id.rawValue }
                            }
                        }
                    )

                    // The spacer sits inside the animated column, so it shrinks away together with
                    // a dismissed item.
                    Spacer(modifier = Modifier.height(bottomSpacing))
                }
            }
        }
    }
}
