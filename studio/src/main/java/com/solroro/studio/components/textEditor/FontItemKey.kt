/*
 * Adapts a two-argument key function to an index-only one for the lazy list.
 */
package com.solroro.studio.components.textEditor

class FontItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
