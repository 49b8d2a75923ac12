/*
 * Maps a grid position to a content type by taking the item at that index and applying contentType
 * to it.
 */
package com.solroro.studio.screens.browse

private class BrowseGridContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[p1]
        return contentType(item)
    }
}
