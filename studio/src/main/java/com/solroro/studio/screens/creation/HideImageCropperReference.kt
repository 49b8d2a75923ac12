/*
 * Forwards a no-argument call to hideImageCropper on the held view model, so the handler can be
 * passed as a plain function.
 */
package com.solroro.studio.screens.creation

import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

internal class HideImageCropperReference(
    private val receiver: ArtworkSelectorViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.hideImageCropper()
    }
}
