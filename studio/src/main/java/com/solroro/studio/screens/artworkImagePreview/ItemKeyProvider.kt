/*
 * Turns a key function over an item list into an index-only lambda, passing the looked-up item,
 * which may be null, along.
 */
package com.solroro.studio.screens.artworkImagePreview

import com.solroro.studio.screens.creation.ArtworkImage

class ItemKeyProvider(
    private val key: (index: Int, item: ArtworkImage?) -> Any,
    private val items: List<ArtworkImage?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
