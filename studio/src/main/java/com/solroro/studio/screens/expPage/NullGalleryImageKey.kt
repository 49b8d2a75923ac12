/*
 * Provides a key function that returns null for every index, so no item key is supplied.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.screens.creation.ArtworkImage

internal class NullGalleryImageKey(
    private val items: List<ArtworkImage>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        val item = items[it]
        return null
    }

}
