/*
 * Gives a Compose screen the AddCaptionUIState of an AddCaptionViewModel held by the current
 * ViewModelStoreOwner, building it through a factory because the view model takes a SpaceId
 * argument.
 */
@file:JvmName("AddCaptionViewModelKt")

package com.solroro.studio.components.space.addCaption

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.models.id.SpaceId

@Composable
fun getAddCaptionState(spaceId: SpaceId) : AddCaptionUIState {
    // The factory runs only when the owner's store has no instance yet, so a later spaceId reuses
    // the existing view model.
    val viewModel : AddCaptionViewModel = viewModel<AddCaptionViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AddCaptionViewModel(spaceId = spaceId) as T
            }
        }
    )

    return viewModel.uiState
}
