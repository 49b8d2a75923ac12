/*
 * Lets a ViewModelProvider build a SpacePostCommentsRepliesViewModel from plain string ids,
 * optional context and callbacks. The factory stores every argument, and create passes them on in
 * constructor order.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId

/**
 * Holds the arguments until create runs; only the two id strings are public.
 */
class SpacePostCommentsRepliesViewModelFactory(
    val rootSpaceItemId: String,
    val spaceId: String,
    private val experienceId: String?,
    private val screenHost: SpaceScreenHost?,
    private val spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel?,
    private val onCommentAdded: () -> Unit,
    private val onCommentDeleted: () -> Unit,
    private val initialMode: SpaceCommentsMode,
    private val parentOnSubscribeFlowEnd: () -> Unit,
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Never reads modelClass: it always returns this view model, after wrapping the raw strings in
     * SpacePostId and SpaceId, and casts the result to T without a check.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>) = SpacePostCommentsRepliesViewModel(
        SpacePostId(rootSpaceItemId),
        SpaceId(spaceId),
        experienceId,
        screenHost,
        spacePostAccessLevel,
        onCommentAdded,
        onCommentDeleted,
        initialMode,
        parentOnSubscribeFlowEnd,
    ) as T
}
