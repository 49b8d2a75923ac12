/*
 * Adapts a two-Int callback to the artwork selector view model's preview-back handler.
 */
package com.solroro.studio.screens.creation

import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

private class ArtworkImagePreviewBackHandler(
    private val viewModel: ArtworkSelectorViewModel,
) : (Int, Int) -> Unit {
    /**
     * Passes both Int arguments through unchanged and in order.
     */
    override fun invoke(p1: Int, p2: Int) {
        viewModel.onArtworkImagePreviewBack(p1, p2)
    }
}
