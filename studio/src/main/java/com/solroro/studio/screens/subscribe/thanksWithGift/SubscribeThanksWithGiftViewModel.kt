package com.solroro.studio.screens.subscribe.thanksWithGift

import androidx.lifecycle.ViewModel
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.FreeStandFlowSvc
import com.solroro.studio.services.NavigationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class SubscribeThanksWithGiftViewModel : ViewModel(), KoinComponent, SubscribeThanksWithGiftUIState.Listener {

    val navigationSvc by inject<NavigationSvc>()

    val appConfigSvc by inject<AppConfigSvc>()

    val freeStandFlowSvc by inject<FreeStandFlowSvc>()

    /**
     * Declared after the injected properties so freeStandFlowSvc is resolved when canGoBack is
     * read; the back-ability is captured once at construction.
     */
    val uiState = SubscribeThanksWithGiftUIState(this, freeStandFlowSvc.canGoBack)

    init {
        // The video URL is set after uiState exists, reading app config once per view model.
        uiState.videoUrl = appConfigSvc.thanksScreenWithGiftVideoUrl
    }

    override fun onNext() {
        navigationSvc.navigate(route = ScreenRoute.FreeStandAddress, transition = NavigationTransition.SlideHorizontally)
    }
}
