package com.solroro.studio.screens.expFeed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams

@Composable
internal fun getExpFeedUIState(id: ExpFeedNavParams.Id): ExpFeedUIState {
    // The factory captures id only on first creation; later calls with another id return the
    // existing model for this owner.
    val viewModel: ExpFeedViewModel =
        viewModel(
            factory =
                object : ViewModelProvider.NewInstanceFactory() {
                    // The cast is unchecked because the factory ignores modelClass and always
                    // builds ExpFeedViewModel.
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T = ExpFeedViewModel(id) as T
                },
        )

    return viewModel.uiState
}
