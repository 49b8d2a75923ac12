/*
 * Wraps the view model's preview-back handler as an (Int) -> Unit value and passes the index
 * through unchanged.
 */
package com.solroro.studio.screens.creation

import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

internal class ArtworkImagePreviewBackReference(
    private val receiver: ArtworkSelectorViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.onArtworkImagePreviewBack(index)
    }
}
