/*
 * Turns an item-level content-type lambda into an index-based one by looking up items[index]
 * first.
 */
package com.solroro.studio.screens.expPage

private class GalleryImagesContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
