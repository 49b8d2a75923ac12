/*
 * Binds one comment model to an author-click callback, so each invocation passes that same model
 * along.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class  NestedAuthorClickAction(
    private val onAuthorClick: (CommentDataModel) -> Unit,
    private val commentPostDataModel: CommentDataModel
) : () -> Unit {

    override fun invoke() {
        onAuthorClick(commentPostDataModel)
    }
}
