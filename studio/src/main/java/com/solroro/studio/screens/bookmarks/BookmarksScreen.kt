/*
 * Shows a grid of feed items inside the shared screen frame, and an empty-state message once
 * loading finishes with no items. BookmarksScreen reads bookmarksUIState, reports open and visible
 * events through that state's listener, and hands the state to ExpFeedGrid. NoBookmarks is drawn
 * over the grid only when the empty condition holds.
 */
package com.solroro.studio.screens.bookmarks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.bottomBar.BottomBarState
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.screens.expFeed.ExpFeedGrid
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.theme.localColors
import com.solroro.studio.theme.localTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents

@Composable
fun BookmarksScreen() {
    val uiState = bookmarksUIState
    val listener = uiState.listener
    // The listener's own methods are passed as references, so lifecycle events reach the same
    // listener that the UI state holds.
    ScreenLifecycleAnalyticsEvents(
        onScreenOpen = listener::onScreenOpen,
        onScreenVisible = listener::onScreenVisible
    )
    val navBarH = UI.navBarHeight
    val statusBarH = UI.statusBarHeight
    BaseScreen(
        config = uiState.toolbarConfig,
        navigationBarColor = AppColor.background4,
        isLoading = uiState.showLoading,
        showBottomBar = true,
        bottomBarSelectedTab = BottomBarSvc.BottomBarTab.None,
        backgroundImageRes = R.drawable.app_background_bookmarks,
        imageAlpha = uiState.backgroundImageAlpha,
        overlayAlpha = uiState.toolbarBackgroundAlpha,
        showBackgroundImage = true,
    ) {
        // The top inset is the state's content top padding plus the status bar height. The bottom
        // inset is the bottom bar's content padding plus the navigation bar height, so the first
        // and last items sit clear of the system bars and the bottom bar.
        ExpFeedGrid(
            uiState,
            PaddingValues(
                start = uiState.horizontalPadding,
                top = uiState.contentTopPadding + statusBarH,
                end = uiState.horizontalPadding,
                bottom = BottomBarState.contentPadding + navBarH,
            )
        )
        // Both checks are needed: without contentLoaded the empty state would flash before the
        // first load returns any items.
        if (uiState.expFeedItems.isEmpty() && uiState.contentLoaded) {
            NoBookmarks()
        }
    }
}

@Composable
fun NoBookmarks() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = toolbarHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weights 233 and 352 split the free height around the image and text. This places the
        // group about 40% of the way down (233 / 585 ≈ 0.40).
        Spacer(modifier = Modifier.weight(233f))
        Image(painter = painterResource(R.drawable.bookmarks_no_bookmarks), contentDescription = null)
        Spacer(modifier = Modifier.height(22.dp))
        // The text is looked up from a localization key, and its color and style come from the
        // theme composition locals.
        Text(text = "BookmarksEmptyDescription".localized, color = localColors.current.bookmarksEmptyText,
            textAlign = TextAlign.Center, style = localTypography.current.openSansMedium_15.composeStyle)
        Spacer(modifier = Modifier.weight(352f))
    }
}
