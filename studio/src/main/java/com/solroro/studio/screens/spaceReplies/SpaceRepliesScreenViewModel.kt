/*
 * Sets up the replies screen by looking up the navigation params cached under the given id and
 * copying their ids and access level into `uiState`.
 */
package com.solroro.studio.screens.spaceReplies

import androidx.lifecycle.ViewModel

import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.services.CacheSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceRepliesScreenViewModel(navParamsId: SpaceCommentsScreenNavParams.Id) : ViewModel(), KoinComponent {

    private val cacheSvc: CacheSvc by inject()

    /**
     * Must be declared before `params`, because property initializers run in order and the block
     * below writes into `uiState`.
     */
    val uiState = SpaceRepliesScreenUIState()

    /**
     * When `removeData` returns null, `params` is null and `uiState` keeps its nulls, so the
     * screen shows only its background.
     */
    val params = cacheSvc.removeData(navParamsId, SpaceCommentsScreenNavParams::class.java)?.also{
        uiState.experienceId = it.expId
        uiState.spacePostId = it.spacePostId
        uiState.spaceId = it.spaceId
        uiState.spacePostAccessLevel = it.spacePostAccessLevel
    }

}
