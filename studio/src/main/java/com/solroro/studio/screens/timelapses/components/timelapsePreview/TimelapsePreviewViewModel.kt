package com.solroro.studio.screens.timelapses.components.timelapsePreview

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.models.id.TimelapseId

@Composable
fun getTimelapsePreviewUIState(timelapseId: TimelapseId): TimelapsePreviewState {
    // The factory always builds the view model for this timelapseId, since the default factory
    // cannot pass constructor arguments.
    val viewModel = viewModel<TimelapsePreviewViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast is unchecked because create is generic over T.
                return TimelapsePreviewViewModel(timelapseId) as T
            }
        }
    )

    return viewModel.uiState
}
