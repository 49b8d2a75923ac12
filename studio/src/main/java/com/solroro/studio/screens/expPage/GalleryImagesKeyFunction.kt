/*
 * Maps an index to its item and returns that item's key; an out-of-range index throws.
 */
package com.solroro.studio.screens.expPage

private class GalleryImagesKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
