/*
 * Shows the comments for a space post. A view model built from the navigation params id supplies
 * uiState. A BaseScreen with a logo toolbar and empty content draws the frame, and the comments
 * and replies view is drawn after it using ids from that state.
 */
package com.solroro.studio.screens.spaceComments

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsRepliesView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.ui.AppColor

@Composable
public fun SpaceCommentsScreen(navParamsId: SpaceCommentsScreenNavParams.Id) {
  // The factory passes navParamsId to the constructor; viewModel() calls it only when the current
  // owner has no such view model yet, so recompositions reuse the first one.
  val viewModel: SpaceCommentsScreenViewModel = viewModel(factory =
      object : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return SpaceCommentsScreenViewModel(navParamsId) as T
    }
  })
  val uiState = viewModel.uiState
  BaseScreen(
      config = ToolbarConfig(title = ToolbarConfig.Title.Logo),
      backgroundColor = AppColor.backgroundMain,
      isLoading = false) { }
  // The comments view is only shown once the post, experience and space are known
  uiState.spacePostId?.let { id ->
    uiState.experienceId?.let { experienceId ->
      uiState.spaceId?.let { spaceId ->
        SpaceCommentsRepliesView(spacePostId = id.rawValue, spaceId = spaceId.rawValue, experienceId =
            experienceId, host = SpaceScreenHost.Home, isViewVisible = true,
            backHandler = uiState::onBackPress, spacePostAccessLevel = uiState.spacePostAccessLevel,
            commentAdded = { }, commentDeleted = { }, onSubscribeFlowEnd = { },
            initialMode = SpaceCommentsMode.Comments)
      }
    }
  }
}
