/*
 * Holds the replies screen's state as Compose snapshot fields, so composables that read them
 * recompose when the view model assigns them. Every field starts null until set.
 */
package com.solroro.studio.screens.spaceReplies

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.services.NavigationSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceRepliesScreenUIState : KoinComponent {

    /**
     * Resolved from Koin lazily on first use, which here is the first back press.
     */
    val navigationSvc: NavigationSvc by inject()

    var experienceId by mutableStateOf<ExperienceId?>(null)

    var spacePostId by mutableStateOf<SpacePostId?>(null)

    var spaceId by mutableStateOf<SpaceId?>(null)

    var spacePostAccessLevel by mutableStateOf<ExperienceDomainModel.SpacePostAccessLevel?>(null)

    /**
     * Passed to the replies view as its back handler, so back leaves this screen by popping
     * navigation.
     */
    fun onBackPress() {
        navigationSvc.pop()
    }

}
