/*
 * Takes the creation nav params from the cache service once, when the view model is built. On
 * confirmation it counts a creation session and routes to the smart-trace popup or the creation
 * screen, passing the same params on. The services are supplied through Koin.
 */
package com.solroro.studio.screens.preCreationPopup

import androidx.lifecycle.ViewModel
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ProjectSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreCreationPopupViewModel(creationNavParamsId: CreationNavParams.Id) : ViewModel(), KoinComponent {
    /**
     * `by inject` resolves each service lazily from Koin on first access, not at construction.
     */
    private val navigationSvc by inject<NavigationSvc>()
    private val cacheSvc by inject<CacheSvc>()
    private val localDataSvc by inject<LocalDataSvc>()
    private val projectSvc by inject<ProjectSvc>()

    /**
     * Nullable: when the cache holds nothing for this id, the click handler below returns early
     * and does nothing.
     */
    val params = cacheSvc.removeData(
        id = creationNavParamsId,
        type = CreationNavParams::class.java
    )


    fun onGotItClick() {
        val params = params ?: return
        // Counted before navigating, whichever route is taken.
        projectSvc.incrementCreationSessionsCount()
        // Compares with false instead of negating, so only an exact false opens the popup; true,
        // or a null result, goes straight to Creation.
        if (localDataSvc.getBoolean(LocalDataKey.SmartTraceOnPopupShowed) == false)
            navigationSvc.navigate(
                route = ScreenRoute.SmartTraceOnPopup,
                navParams = params,
                transition = NavigationTransition.SlideHorizontally
            )
        else
            navigationSvc.navigate(
                route = ScreenRoute.Creation,
                navParams = params
            )
    }
}
