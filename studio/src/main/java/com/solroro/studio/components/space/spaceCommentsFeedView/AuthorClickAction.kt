/*
 * Binds one comment model to an author-click callback, so invoking it with no arguments reports
 * that model.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class AuthorClickAction(
    private val onAuthorClick: (CommentDataModel) -> Unit,
    private val commentPostDataModel: CommentDataModel
): () -> Unit {

    override fun invoke() {
        onAuthorClick(commentPostDataModel)
    }
}
