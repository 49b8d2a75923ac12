/*
 * Builds a SpaceCommentsFeedViewModel from values captured when the factory is constructed,
 * letting the view model receive ids, a mode and callbacks. The factory only holds these values,
 * and create hands them over unchanged.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId

/**
 * experienceId, rootPost and screenHost may be null, and onFeedLoaded is the only parameter with a
 * default (null).
 */
class SpaceCommentsFeedViewModelFactory(
    val spacePostId: SpacePostId,
    val spaceId: SpaceId,
    val experienceId: ExperienceId?,
    val snackBarPosition: SnackbarPosition,
    val rootPost: SpacePostDomainModel?,
    val mode: SpaceCommentsMode,
    val screenHost: SpaceScreenHost?,
    val onFeedLoaded: ((Boolean) -> Unit)? = null,
    val onAuthorClick: () -> Boolean,
    val onCommentDeleted: () -> Unit,
    val loadingStateListener: (LoadingState) -> Unit
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is not consulted; each call builds a new SpaceCommentsFeedViewModel from the same
     * stored values.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Arguments are positional, so their order must match the view model constructor's
        // parameter order.
        return SpaceCommentsFeedViewModel(
            spacePostId,
            spaceId,
            experienceId,
            snackBarPosition,
            rootPost,
            mode,
            screenHost,
            onFeedLoaded,
            onAuthorClick,
            onCommentDeleted,
            loadingStateListener
        ) as T
    }
}
