/*
 * Holds the screen's observable state: four nullable Compose state fields that the view model
 * fills in, and a back action that hands off to the injected navigation service.
 */
package com.solroro.studio.screens.spaceComments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.services.NavigationSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceCommentsScreenUIState : KoinComponent {

    val navigationSvc: NavigationSvc by inject()

    /**
     * These are Compose state, so any composable reading them recomposes when they are assigned;
     * all four stay null until the view model sets them.
     */
    var experienceId: ExperienceId? by mutableStateOf(null)

    var spacePostId: SpacePostId? by mutableStateOf(null)

    var spaceId: SpaceId? by mutableStateOf(null)

    var spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel? by mutableStateOf(null)

    fun onBackPress() {
        // handle going back
        navigationSvc.pop()
    }

}
