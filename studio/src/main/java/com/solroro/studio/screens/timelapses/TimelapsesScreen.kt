/*
 * Renders the timelapses screen from a state object returned by getTimelapsesUIState. BaseScreen
 * hosts the screen: a scrolling list, or a placeholder when the list is empty. A title, a fading
 * backdrop rectangle and the toolbar are drawn on top, then a sort switch. The list and the sort
 * switch share uiState.listState, so toggling the sort can scroll the same list back to its first
 * item. All user actions go to uiState.listener.
 */
package com.solroro.studio.screens.timelapses

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.SortSwitch
import com.solroro.studio.components.bottomBar.BottomBarState
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.screens.timelapses.components.TimelapseListItem
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.localized

import kotlinx.coroutines.launch

@Composable
fun TimelapsesScreen() {
    // Every value drawn below comes from this one state object, so the screen recomposes whenever
    // the state supplies new values.
    val uiState = getTimelapsesUIState()
    val scope = rememberCoroutineScope()
    BaseScreen(
        config = null,
        backgroundColor = AppColor.backgroundMain,
        isLoading = uiState.isLoading,
        backgroundImageRes = R.drawable.app_background_b,
        imageAlpha = uiState.backgroundImageAlpha,
        showBackgroundImage = true,
        applyWindowInsets = false
    ) {
        // With no items, only the placeholder is shown. It is centred, then lifted by the bottom
        // bar's content padding so it is not covered.
        if (uiState.timelapsesList.isEmpty()) {
            NoTimelapsesPlaceHolder(Modifier.align(Alignment.Center).padding(bottom = BottomBarState.contentPadding))
        } else {
            TimelapsesList(uiState)
        }

        Box(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(toolbarHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            UI.TextView(text = "TimelapsesTitle".localized, style = AppTextStyle.subtitle4, color = AppColor.foreground1, modifier = Modifier.align(Alignment.Center))
        }
        // This is declared after the list, so it draws over it. It has no statusBarsPadding, so
        // its height must add the status bar height to cover both the status bar and the toolbar
        // area; topRectangleAlpha fades it in or out.
        Box(
            modifier = Modifier
                .alpha(uiState.topRectangleAlpha)
                .background(AppColor.backgroundMain)
                .fillMaxWidth()
                .height(toolbarHeight + UI.statusBarHeight)
        )

        // The toolbar is declared after the backdrop rectangle so it stays visible on top of it.
        ToolbarView(uiState.toolbarConfig, modifier = Modifier.statusBarsPadding())

        if(uiState.timelapsesList.isNotEmpty()) {
            SortSwitch(
                isNewestFirst = uiState.isAscSort,
                onClick = remember(uiState, scope) {
                    {
                        uiState.listener.onSortSwitchCLick()
                        // The listener is told first and the scroll runs afterwards; scrollToItem
                        // suspends, so it needs the remembered coroutine scope.
                        scope.launch {
                            uiState.listState.scrollToItem(0)
                        }
                    }
                },
                modifier = Modifier
                    .padding(top = toolbarHeight + UI.statusBarHeight + 1.dp)
                    // vertical shift only
                    .offset { IntOffset(0, uiState.sortSwitchOffset) }
            )
        }
    }
}

@Composable
fun TimelapsesList(uiState: TimelapsesUIState) {
    val timelapsesList = uiState.timelapsesList
    // The fixed 108dp plus the status bar height sets where the first item sits below the overlaid
    // header.
    val contentPaddingTop = UI.statusBarHeight + 108.dp
    val contentPaddingBottom = UI.navBarHeight + uiState.contentPaddingBottom

    // This is called only from the non-empty list, so the screen-open callback is registered only
    // when timelapses exist.
    ScreenLifecycleAnalyticsEvents(uiState.listener::onScreenOpen, null)
    LazyColumn(
        contentPadding = PaddingValues(
            top = contentPaddingTop,
            bottom = contentPaddingBottom
        ),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        state = uiState.listState
    ) {
        // Items are keyed by timelapseInfo.id so they keep their identity when the order flips;
        // LazyColumn rejects duplicate keys, so ids must be unique.
        items(timelapsesList, key = { it.timelapseInfo.id.rawValue }) { timlalpseModel ->
            TimelapseListItem(timlalpseModel, {uiState.listener.onTimelapseClick(timlalpseModel.timelapseInfo)}, {uiState.listener.onTimelapseDeleteClick(timlalpseModel.timelapseInfo)}, { uiState.listener.onExperienceClick(timlalpseModel.timelapseInfo.experienceId) })
        }
    }
}

@Composable
fun NoTimelapsesPlaceHolder(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null content description makes the image decorative to accessibility services; the
        // text below carries the message.
        Image(
            painter = painterResource(id = R.drawable.no_timelapses),
            contentDescription = null
        )
        Text(
            text = "TimelapsesNoTimelapses".localized,
            modifier = Modifier.padding(top = 20.dp),
            style = AppTheme.typography.openSansMedium_15.composeStyle,
            color = AppTheme.colors.noTimelapsesText,
            textAlign = TextAlign.Center
        )
    }
}
