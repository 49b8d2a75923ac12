/*
 * Gives every list item a null content type, so no item types are distinguished.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class ItemContentTypeProvider(
    private val items: List<Any?>,
) : (index: Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read throws for an index outside the list.
        items[index]
        return null
    }
}
