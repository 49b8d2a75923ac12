package com.solroro.studio.screens.homeFeed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun getHomeFeedUIState(params: HomeFeedParams): HomeFeedUIState {
    // The factory only runs when no HomeFeedViewModel exists for this owner, so later params are
    // ignored until it is cleared.
    val viewModel: HomeFeedViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Safe cast only while the requested class is HomeFeedViewModel.
                return HomeFeedViewModel(params) as T
            }
        }
    )

    return viewModel.uiState
}
