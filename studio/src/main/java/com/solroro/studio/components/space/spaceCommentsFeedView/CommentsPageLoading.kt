/*
 * The coroutine bodies SpaceCommentsFeedViewModel launches: fetching the next comments page and
 * the list update after a comment was added.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import com.solroro.studio.services.SpaceDataSvc
import com.solroro.studio.solroroApp.components.LoadingState
import org.koin.core.component.get

/**
 * Fetches the page after nextCommentsCursor and appends it. A refresh first drops the loaded
 * comments but keeps the bold root row of Replies mode. An empty cursor afterwards means no more
 * pages; a failed fetch keeps the cursor so a later scroll retries.
 */
internal suspend fun loadMoreCommentsPage(refresh: Boolean, viewModel: SpaceCommentsFeedViewModel): Unit = with(viewModel) {
    val page = get<SpaceDataSvc>().getPostComments(spaceId.rawValue, spacePostId.rawValue, nextCommentsCursor ?: "")
    if (page != null) {
        if (refresh) uiState.commentsList.removeIf { !it.isRoot }
        uiState.commentsList.addAll(page.comments.map { CommentDataModel(it, showDeleteButtonForComment(it)) })
        nextCommentsCursor = page.nextCursor ?: ""
    }
    uiState.isRefreshing = false
    isLoading = false
    loadingStateListener(LoadingState.Hidden)
    if (refresh) onFeedLoaded?.invoke(uiState.commentsList.none { !it.isRoot })
}

/**
 * The feed is no longer empty; scrolls to the new comment at the end (index 0 is the top spacer).
 */
internal suspend fun addNewCommentUi(viewModel: SpaceCommentsFeedViewModel): Unit = with(viewModel) {
    onFeedLoaded?.invoke(false)
    uiState.commentsListState.animateScrollToItem(uiState.commentsList.size)
}
