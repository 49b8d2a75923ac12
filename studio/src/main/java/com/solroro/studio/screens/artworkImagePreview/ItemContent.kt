/*
 * Draws one thumbnail of a lazy row per index, marking it selected when it matches the shared
 * selected index and forwarding clicks with that index.
 */
package com.solroro.studio.screens.artworkImagePreview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.solroro.studio.screens.creation.ArtworkImage

class ItemContent(
    private val items: List<ArtworkImage?>,
    private val selectedIndex: MutableState<Int>,
    private val onImageClick: (index: Int) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isSelected = selectedIndex.value == index
        // Items shown here must be non-null, since the !! throws on a null entry.
        val url = item!!.artworkUri
        // Keying remember on the callback and index keeps the same click lambda across
        // recompositions until either changes.
        ArtworkImageThumbnail(isSelected, url, remember(onImageClick, index) {
            { onImageClick(index) }
        })
    }
}
