/*
 * Shows a space inside a full-screen box by layering a base screen, the space view and a gradient
 * strip that slides in at the bottom. One view model built from the navigation argument holds the
 * host, feed and back-handler state that the layers and the back handler read. The space view's
 * callbacks report back into that view model.
 */
package com.solroro.studio.screens.spaceScreen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.bottomBar.BottomBarGradient
import com.solroro.studio.components.space.SpaceView
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.ui.AppColor

@Composable
fun SpaceScreen(argument: SpaceNavParams) {
    // The factory runs only when no view model of this type is stored yet, so a later
    // recomposition with a different argument keeps the first instance.
    val viewModel: SpaceScreenViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SpaceScreenViewModel(argument) as T
            }
        }
    )

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The Spaces tab is selected only for the Home host; any other host, or null params, gives
        // None.
        val currentTab = if (viewModel.params?.host == SpaceScreenHost.Home) {
            BottomBarSvc.BottomBarTab.Spaces
        } else {
            BottomBarSvc.BottomBarTab.None
        }

        // The content lambda is empty, so this layer supplies only the background and bottom bar
        // beneath the space view. The bar appears only for the Home host while on the feed screen.
        BaseScreen(
            config = null,
            backgroundColor = AppColor.backgroundMain,
            showBottomBar = viewModel.params?.host == SpaceScreenHost.Home && viewModel.isFeedScreen,
            bottomBarSelectedTab = currentTab,
        ) {}

        SpaceView(
            params = argument,
            onScreenChange = viewModel::onScreenChange,
            onBackHandlerEnabledChange = viewModel::onBackHandlerEnabledChange
        )

        // 공통 하단바
        AnimatedVisibility(
            visible = viewModel.showBottomBar.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            BottomBarGradient()
        }
    }

    // 백 핸들러 - 조건부 활성화
    val shouldEnableBackHandler = !viewModel.popupSvc.uiState.visible &&
            viewModel.backHandlerEnabled &&
            !viewModel.dialogBoxSvc.uiState.visible.value &&
            (viewModel.params?.host == SpaceScreenHost.Home)

    // The handler is enabled only for the Home host, with no popup or dialog showing, and while
    // the view model allows it. Otherwise back presses go to other handlers.
    BackHandler(enabled = shouldEnableBackHandler) {
        viewModel.onBackPress()
    }
}
