/*
 * Gives lazy-list items a content type; every index yields null, so all items share one type.
 */
package com.solroro.studio.screens.artworkImagePreview

import com.solroro.studio.screens.creation.ArtworkImage

class ItemTypeProvider(
    private val items: List<ArtworkImage?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
