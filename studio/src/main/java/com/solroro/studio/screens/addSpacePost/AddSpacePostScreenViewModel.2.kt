package com.solroro.studio.screens.addSpacePost

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams

@Composable
fun getAddSpacePostScreenUIState(paramsId: AddSpacePostNavParams.Id): AddSpacePostScreenUIState {
    // The factory is only consulted when no view model exists yet for this owner and key, so a
    // later call with a different paramsId returns the first view model unchanged.
    val viewModel: AddSpacePostScreenViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AddSpacePostScreenViewModel(paramsId) as T
            }
        },
    )

    return viewModel.uiState
}
