/*
 * Handles the one choice on the smart trace popup. The view model reads creation parameters cached
 * under the given id. A button click stores the choice and related flags in local data, counts a
 * creation session, closes the smart trace and pre-creation popups, and opens the creation screen
 * with those parameters.
 */
package com.solroro.studio.screens.smartTraceOnPopup

import androidx.lifecycle.ViewModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ProjectSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SmartTraceOnPopupViewModel(
    creationNavParamsId: CreationNavParams.Id
) : ViewModel(), KoinComponent {
    private val navigationSvc: NavigationSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val projectSvc: ProjectSvc by inject()

    /**
     * Read once, when the view model is built, and may be null; in that case a click only records
     * that the popup was shown.
     */
    val params = cacheSvc.removeData(
        creationNavParamsId,
        CreationNavParams::class.java
    )

    fun onBtnClick(enableSmartTrace: Boolean) {
        localDataSvc.saveBoolean(LocalDataKey.SmartTraceOnPopupShowed, true)

        // Without creation params there is nowhere to continue to
        params?.let {
            localDataSvc.saveBoolean(LocalDataKey.IsSmartTraceMode, enableSmartTrace)
            localDataSvc.saveBoolean(LocalDataKey.WasSmartTraceModeInitialized, true)
            localDataSvc.saveBoolean(LocalDataKey.PreCreationPopupShowed, true)

            projectSvc.incrementCreationSessionsCount()

            // Both popups are popped before navigating to Creation, which gets the same params
            // object.
            navigationSvc.pop(ScreenRoute.SmartTraceOnPopup, inclusive = true)
            navigationSvc.pop(ScreenRoute.PreCreationPopup, inclusive = true)
            navigationSvc.navigate(ScreenRoute.Creation, navParams = it)
        }
    }
}
