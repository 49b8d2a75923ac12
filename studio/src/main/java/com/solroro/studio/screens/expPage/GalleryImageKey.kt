/*
 * Adapts an (index, image) key function into an index-only one by looking up the image in items.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.screens.creation.ArtworkImage

internal class GalleryImageKey(
    private val key: (Int, ArtworkImage) -> Any,
    private val items: List<ArtworkImage>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        val item = items[it]
        return key(it, item)
    }
}
