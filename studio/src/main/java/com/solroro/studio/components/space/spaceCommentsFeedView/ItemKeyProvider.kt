/*
 * Computes a lazy-list key by passing an index and its item to a key function.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

class ItemKeyProvider(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (index: Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
