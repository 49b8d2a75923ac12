/*
 * Wraps onThumbnailClick of an ArtworkImagePreviewUIState as a one-Int callback; invoke forwards
 * the thumbnail index to the cast receiver.
 */
package com.solroro.studio.screens.artworkImagePreview

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ThumbnailClick(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, ArtworkImagePreviewUIState::class.java, "onThumbnailClick", "onThumbnailClick(I)V", 0), (Int) -> Unit {
    override fun invoke(p1: Int) {
        (receiver as ArtworkImagePreviewUIState).onThumbnailClick(p1)
    }
}
