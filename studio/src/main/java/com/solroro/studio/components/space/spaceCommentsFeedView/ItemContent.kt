/*
 * Renders one row of the lazy comments list by taking the model at the given index and handing it
 * to CommentView. Comments mode shows the more button and withholds the reply-user spans. Any
 * other mode hides that button and passes all spans through. Delete clicks go to the shared UI
 * state's listener, and author clicks reuse the comment-click callback.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode

class ItemContent(
    private val items: List<CommentDataModel>,
    private val mode: SpaceCommentsMode,
    private val uiState: SpaceCommentsFeedUIState,
    private val replyUserSpans: List<AnnotatedString>,
    private val onCommentClick: (CommentDataModel) -> Unit,
    private val onReplyBtnClick: (CommentDataModel) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or the lookup throws.
        val model = items[index]
        CommentView(
            spaceComment = model,
            showDeleteButton = model.showDeleteButton,
            showMoreButton = (mode == SpaceCommentsMode.Comments),
            listener = uiState.listener::onCommentDeleteClick,
            onCommentClick = onCommentClick,
            onReplyBtnClick = onReplyBtnClick,
            replyUserSpan = if(mode == SpaceCommentsMode.Comments)null else replyUserSpans,
            onAuthorClick = onCommentClick,
            isRoot = model.isRoot,
            modifier = Modifier,
        )
    }

}
