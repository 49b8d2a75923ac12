/*
 * Builds the screen's state from nav params held in the cache. The constructor takes the params
 * out of the cache by their id, then copies their four fields into a new UI state object.
 */
package com.solroro.studio.screens.spaceComments

import androidx.lifecycle.ViewModel

import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.services.CacheSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceCommentsScreenViewModel : ViewModel, KoinComponent {

    private val cacheSvc: CacheSvc by inject()

    // region Variables

    val uiState: SpaceCommentsScreenUIState = SpaceCommentsScreenUIState()

    // Nav params are taken out of the cache, so they can only be read once
    val params: SpaceCommentsScreenNavParams?

    // endregion

    constructor(navParamsId: SpaceCommentsScreenNavParams.Id) : super() {
        params = cacheSvc
            .removeData(
                navParamsId,
                SpaceCommentsScreenNavParams::class.java,
            )

        // If nothing is cached under the id, params is null and every UI state field stays null.
        uiState.experienceId = params?.expId
        uiState.spacePostId = params?.spacePostId
        uiState.spaceId = params?.spaceId
        uiState.spacePostAccessLevel = params?.spacePostAccessLevel
    }

}
