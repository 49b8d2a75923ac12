/*
 * Turns ArtworkSelectorViewModel.backFromPhotoEditor into a no-argument function value that can be
 * passed as a callback.
 */
package com.solroro.studio.screens.creation

import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

internal class BackFromPhotoEditorReference(
    private val receiver: ArtworkSelectorViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.backFromPhotoEditor()
    }
}
