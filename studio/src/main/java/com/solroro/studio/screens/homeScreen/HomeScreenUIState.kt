/*
 * Holds the Compose state the home screen reads: the current tab, the feed to open and two values
 * derived from the bottom-bar service.
 */
package com.solroro.studio.screens.homeScreen

import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.services.BottomBarSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HomeScreenUIState : KoinComponent {
    val bottomBarSvc: BottomBarSvc by inject()

    /**
     * Starts on Home until the view model copies the service's selected tab in.
     */
    var activeTab by mutableStateOf(BottomBarSvc.BottomBarTab.Home)

    val myStudioPredefinedImageUri: State<Uri?> = derivedStateOf { bottomBarSvc.lastDataUri }

    var feedToNavigate by mutableStateOf<CatFeedId?>(null)

    /**
     * derivedStateOf recomputes only when snapshot state read in its lambda changes, and notifies
     * readers only when the result differs.
     */
    val browsePredefinedTag = derivedStateOf {
        bottomBarSvc.lastBrowseString
    }
}
