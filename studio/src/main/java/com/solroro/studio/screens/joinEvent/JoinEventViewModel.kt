package com.solroro.studio.screens.joinEvent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.login.components.pinCode.PinCodeState

@Composable
fun getJoinEventUIState(): PinCodeState {
    val viewModel: JoinEventViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast holds only because this factory serves just this viewModel call.
                return JoinEventViewModel() as T
            }
        }
    )
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on the controller, so the view model gets a fresh one whenever it changes; the
    // controller may be null.
    LaunchedEffect(keyboardController) {
        viewModel.setKeyboardController(keyboardController = keyboardController)
    }
    return viewModel.uiState
}
