/*
 * Supplies the subscribe screen's UI state to Compose by getting a retained SubscribeViewModel,
 * giving it an activity lookup, and returning its uiState.
 */
@file:JvmName("SubscribeViewModelKt")

package com.solroro.studio.screens.subscribe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.utils.findActivity

@Composable
fun getSubscribeUIState(): SubscribeUIState {
    // The factory runs only when the owner has no SubscribeViewModel yet, and recompositions reuse
    // that instance.
    val subscribeViewModel: SubscribeViewModel = viewModel(factory = object : ViewModelProvider.NewInstanceFactory() {
        override fun <UIState : ViewModel> create(modelClass: Class<UIState>): UIState = SubscribeViewModel() as UIState
    })
    val context = LocalContext.current
    // Give the view model a way to reach the hosting activity for this context
    LaunchedEffect(context) {
        // This runs after composition and again when context changes, so the first uiState read
        // happens before this lookup is set.
        subscribeViewModel.setFindActivity {
            context.findActivity()
        }
    }
    return subscribeViewModel.uiState
}
