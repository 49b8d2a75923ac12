package com.solroro.studio.screens.catFeed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams

/**
 * snag feed id by overload (passes feed id as identity)
 * */
@Composable
fun getFeedUIState(id: CatFeedNavParams.Id?): CatFeedUIState {
    // The key scopes the ViewModel per feed id, so each id gets its own instance in this store
    // owner; a null id falls back to the default key, shared by all null-id callers.
    val vm = viewModel<CatFeedViewModel>(key = id?.value, factory = object : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CatFeedViewModel(id) as T
    })
    return vm.uiState
}

/**
 * snag nav params by overload (passes feed id as identity)
 * */
@Composable
fun getFeedUIState(params: CatFeedNavParams?): CatFeedUIState {
    // The factory only runs when no ViewModel exists for this key, so later params with the same
    // feed id reuse the first instance.
    val vm = viewModel<CatFeedViewModel>(key = params?.feedId?.value, factory = object : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CatFeedViewModel(params) as T
    })
    return vm.uiState
}
