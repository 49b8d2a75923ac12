/*
 * Returns the home screen's UI state from a HomeScreenViewModel, which a one-off factory builds
 * from the navigation params id.
 */
package com.solroro.studio.screens.homeScreen

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams

@Composable
fun getHomeScreenUIState(paramsId: HomeScreenNavParams.Id) = viewModel<HomeScreenViewModel>(
    factory = object : ViewModelProvider.NewInstanceFactory() {
        // Runs only when the current owner's store has no HomeScreenViewModel yet, so a different
        // paramsId passed later returns the existing instance unchanged.
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            @Suppress("UNCHECKED_CAST") (HomeScreenViewModel(paramsId) as T)
    }
).uiState
