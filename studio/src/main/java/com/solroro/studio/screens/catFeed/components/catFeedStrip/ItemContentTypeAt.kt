/*
 * Maps a list index to the content type of the item stored there; an index out of range throws.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (index: Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
