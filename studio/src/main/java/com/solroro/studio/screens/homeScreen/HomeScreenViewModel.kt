/*
 * Builds the home UI state from navigation parameters that are taken from the cache by id. It then
 * keeps the state's active tab in step with the bottom-bar service for the view model's lifetime.
 */
package com.solroro.studio.screens.homeScreen

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.CacheSvc
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HomeScreenViewModel(paramsId: HomeScreenNavParams.Id) : ViewModel(), KoinComponent {
    val cacheSvc: CacheSvc by inject()
    val bottomBarSvc: BottomBarSvc by inject()
    val appConfigSvc: AppConfigSvc by inject()

    /**
     * If params is null, the image URI and feed stay null and no tab change is requested.
     */
    val params: HomeScreenNavParams? = run {
        cacheSvc.removeData(paramsId, HomeScreenNavParams::class.java)
    }

    val uiState = HomeScreenUIState()

    init {
        bottomBarSvc.lastDataUri = params?.myStudioPredefinedImage
        uiState.feedToNavigate = params?.feedToNavigate
        viewModelScope.launch {
            // snapshotFlow emits the current tab and each later change, and each one is copied
            // into activeTab until viewModelScope is cancelled.
            snapshotFlow { bottomBarSvc.lastSelectedTab }
                .collect { uiState.activeTab = it }
        }
        // This runs after the collector is launched, so any change it makes to lastSelectedTab
        // reaches uiState through the flow.
        params?.navigateToTab?.let { bottomBarSvc.navigateToTab(it) }
    }
}
