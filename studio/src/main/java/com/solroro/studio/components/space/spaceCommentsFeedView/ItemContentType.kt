/*
 * Gives every comment row a null content type.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class ItemContentType(
    private val items: List<CommentDataModel>
): (Int) -> Any? {

    /**
     * Still indexes into items, so an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
