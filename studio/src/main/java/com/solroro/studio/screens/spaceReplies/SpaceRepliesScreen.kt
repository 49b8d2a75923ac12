/*
 * Shows the replies to a space post as a full-screen view over a black background with no toolbar.
 * The view model is built from the navigation id and copies cached navigation params into its
 * `uiState`. The screen reads those fields and shows `SpaceCommentsRepliesView` in Replies mode
 * only once the post, experience and space ids are all set.
 */
package com.solroro.studio.screens.spaceReplies

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsRepliesView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams

@Composable
fun SpaceRepliesScreen(navParamsId: SpaceCommentsScreenNavParams.Id) {
    // A custom factory is needed because the view model's constructor takes `navParamsId`;
    // `viewModel` reuses an existing instance for the same owner, so `create` runs only once and a
    // later `navParamsId` is not picked up.
    val viewModel = viewModel<SpaceRepliesScreenViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SpaceRepliesScreenViewModel(navParamsId) as T
        }
    )
    val uiState = viewModel.uiState
    // The empty content block means `BaseScreen` supplies only the black, toolbar-less background;
    // the replies view below is emitted beside it, not inside it.
    BaseScreen(
        config = ToolbarConfig(visible = false),
        backgroundColor = Color.Black,
    ) {}
    // If any of the three ids is still null, such as when no cached params were found, only the
    // background shows; `spacePostAccessLevel` is not checked and may be passed as null.
    if (uiState.spacePostId != null && uiState.experienceId != null && uiState.spaceId != null) {
        SpaceCommentsRepliesView(
            spacePostId = uiState.spacePostId!!.rawValue,
            spaceId = uiState.spaceId!!.rawValue,
            host = SpaceScreenHost.Home,
            isViewVisible = true,
            backHandler = uiState::onBackPress,
            spacePostAccessLevel = uiState.spacePostAccessLevel,
            experienceId = uiState.experienceId!!,
            commentAdded = {},
            commentDeleted = {},
            onSubscribeFlowEnd = {},
            initialMode = SpaceCommentsMode.Replies,
        )
    }
}
