/*
 * A key function that returns null for every item.
 */
package com.solroro.studio.screens.expPage

private object GalleryImagesDefaultKey: (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
