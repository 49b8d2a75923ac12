/*
 * Gets or creates the ShareMembershipViewModel for the current ViewModelStoreOwner, attaches the
 * current software keyboard controller and hands back its screen state. The nav params id reaches
 * the view model only through the factory.
 */
package com.solroro.studio.screens.shareMembership

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams

@Composable
fun getShareMembershipUIState(shareMembershipParamsId: ShareMembershipNavParams.Id): ShareMembershipState {
    val viewModel = viewModel<ShareMembershipViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ShareMembershipViewModel(
                    shareMembershipParamsId = shareMembershipParamsId,
                ) as T
            }
        }
    )
    // This is reassigned on every recomposition and may be null when no keyboard controller is
    // provided.
    viewModel.keyboardController = LocalSoftwareKeyboardController.current
    return viewModel.uiState
}
