package com.solroro.studio.components.space

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.components.space.model.SpaceNavParams

/**
 * Composable에서 ViewModel 주입용
 */
@Composable
fun getSpaceState(params: SpaceNavParams): SpaceUIState {
    // Ignores modelClass and always builds a SpaceViewModel from params, so this factory must only
    // be asked for that class.
    val factory =
        object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SpaceViewModel(params) as T
            }
        }
    // Fails fast with a clear message when no owner is in the composition instead of failing later
    // inside viewModel.
    val storeOwner =
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    // Owners with a default factory supply their creation extras; any other owner gets empty
    // extras.
    val extras =
        if (storeOwner is HasDefaultViewModelProviderFactory) {
            storeOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    // With a null key the store caches one instance per class, so later calls reuse the first
    // ViewModel and its original params.
    val viewModel: SpaceViewModel =
        viewModel(
            modelClass = SpaceViewModel::class,
            viewModelStoreOwner = storeOwner,
            key = null,
            factory = factory,
            extras = extras,
        )
    return viewModel.uiState
}
