/*
 * Supplies the thanks-with-gift screen's UI state from a view model that Compose keeps across
 * recompositions. The view model gets its navigation, config and free-stand flow services from
 * Koin. It builds the state with the flow's canGoBack value and the configured video URL. It acts
 * as the state's listener, so a "next" action moves the app to the free-stand address screen.
 */
package com.solroro.studio.screens.subscribe.thanksWithGift

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.FreeStandFlowSvc
import com.solroro.studio.services.NavigationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getSubscribeThanksWithGiftUIState(): SubscribeThanksWithGiftUIState {
    // The factory builds the view model with no arguments, and only when the current
    // ViewModelStoreOwner has none stored yet.
    val viewModel = viewModel<SubscribeThanksWithGiftViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SubscribeThanksWithGiftViewModel() as T
        }
    )
    return viewModel.uiState
}

internal class SubscribeThanksWithGiftViewModel : ViewModel(), KoinComponent, SubscribeThanksWithGiftUIState.Listener {

    val navigationSvc by inject<NavigationSvc>()

    val appConfigSvc by inject<AppConfigSvc>()

    val freeStandFlowSvc by inject<FreeStandFlowSvc>()

    /**
     * Reading freeStandFlowSvc here resolves it from Koin while the view model is being built, so
     * this line must stay below the injected delegates.
     */
    val uiState = SubscribeThanksWithGiftUIState(this, freeStandFlowSvc.canGoBack)

    init {
        // Property initializers run in order before this block, so uiState is already built when
        // the URL is assigned.
        uiState.videoUrl = appConfigSvc.thanksScreenWithGiftVideoUrl
    }

    override fun onNext() {
        navigationSvc.navigate(route = ScreenRoute.FreeStandAddress, transition = NavigationTransition.SlideHorizontally)
    }
}
