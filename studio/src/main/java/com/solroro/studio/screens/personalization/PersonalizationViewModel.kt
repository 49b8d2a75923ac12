package com.solroro.studio.screens.personalization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun getPersonalizationUIState(): PersonalizationUIState {
    val viewModel = viewModel<PersonalizationViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            // The cast holds because this factory is only used to create PersonalizationViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PersonalizationViewModel() as T
        }
    )
    // The keyed effects pass the focus manager and keyboard controller to the view model again
    // only when the composition supplies a different instance.
    LocalFocusManager.current.let { focusManager ->
        LaunchedEffect(focusManager) {
            viewModel.setFocusManager(focusManager)
        }
    }
    LocalSoftwareKeyboardController.current.let { keyboardController ->
        LaunchedEffect(keyboardController) {
            viewModel.setKeyboardController(keyboardController)
        }
    }

    return viewModel.uiState
}
