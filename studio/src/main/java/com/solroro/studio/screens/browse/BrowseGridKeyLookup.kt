/*
 * Maps a grid position to a key by indexing items and applying key to the result.
 */
package com.solroro.studio.screens.browse

private class BrowseGridKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return key(item)
    }
}
