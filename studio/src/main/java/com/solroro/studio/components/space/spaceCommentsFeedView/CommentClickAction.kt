/*
 * Binds one comment model to a click callback, giving a no-argument function that passes that
 * model when invoked.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class CommentClickAction(
    private val onCommentClick: (CommentDataModel) -> Unit,
    private val commentPostDataModel: CommentDataModel
): () -> Unit {

    override fun invoke() {
        onCommentClick(commentPostDataModel)
    }
}
