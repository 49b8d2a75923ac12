/*
 * Creates the avatar-chooser view model through a factory, registers an activity-result launcher
 * that forwards results to onImagePicked, gives that launcher to the view model, and returns the
 * view model's UI state.
 */
package com.solroro.studio.screens.personalization.chooseAvatar

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun getPersonalizationChooseAvatarUIState(): PersonalizationChooseAvatarUIState {
    val viewModel: PersonalizationChooseAvatarViewModel = viewModel(factory = object : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PersonalizationChooseAvatarViewModel() as T
        }
    })

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), viewModel::onImagePicked)

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the assignment runs once when this call enters composition, not on
        // each recomposition.
        viewModel.imagePickerLauncher = launcher
    }

    return viewModel.uiState
}
