/*
 * Binds one comment model to a reply callback, so each invocation passes that same model along.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class ReplyClickAction(
    private val onReplyBtnClick: (CommentDataModel) -> Unit,
    private val commentPostDataModel: CommentDataModel
): () -> Unit {

    override fun invoke() {
        onReplyBtnClick(commentPostDataModel)
    }
}
