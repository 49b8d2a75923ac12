/*
 * Maps a list index to the key computed for the item stored there.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

class ItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (index: Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
