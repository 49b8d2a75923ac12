/*
 * Turns a key function over index and model into an index-only key lookup. An index outside items
 * throws.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class ItemKey(
    private val key: (Int, CommentDataModel) -> Any,
    private val items: List<CommentDataModel>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
