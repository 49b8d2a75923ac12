/*
 * Supplies the thanks screen's UI state from a view model that sets the video URL from app config
 * when created and, on the listener's next event, lets the subscribe flow continue with sharing
 * the membership.
 */
package com.solroro.studio.screens.subscribe.thanks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.FreeStandFlowSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SubscribeFlowSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getSubscribeThanksUIState(): SubscribeThanksUIState {
    // The factory ignores modelClass and builds a SubscribeThanksViewModel; viewModel() reuses any
    // existing instance for the owner, so creation runs once per owner.
    val viewModel = viewModel<SubscribeThanksViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SubscribeThanksViewModel() as T
        }
    )
    return viewModel.uiState
}

internal class SubscribeThanksViewModel :
    ViewModel(), KoinComponent,
    SubscribeThanksUIState.Listener {

    /**
     * The state holds this view model as its listener, so the screen's onNext lands here.
     */
    var uiState by mutableStateOf(
        SubscribeThanksUIState(listener = this)
    )

    val subscribeFlowSvc by inject<SubscribeFlowSvc>()
    val freeStandFlowSvc by inject<FreeStandFlowSvc>()
    val navigationSvc by inject<NavigationSvc>()
    val appConfigSvc by inject<AppConfigSvc>()

    init {
        // Reading appConfigSvc here resolves its lazy Koin injection during construction.
        uiState.videoUrl = appConfigSvc.thanksScreenVideoUrl
    }


    override fun onNext() {
        subscribeFlowSvc.continueWithShareMembership()
    }
}
