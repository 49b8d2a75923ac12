/*
 * Returns the subscribe screen's UI state from a ViewModel made by a factory that calls the
 * no-argument constructor. Before that, it gives the model a lambda that resolves the activity
 * behind the current Compose context.
 */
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
    val model = viewModel<SubscribeViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SubscribeViewModel() as T
        }
    )
    val context = LocalContext.current
    // Keyed on context, so a changed context registers a fresh lambda.
    LaunchedEffect(context) {
        model.setFindActivity { context.findActivity() }
    }
    return model.uiState
}
