/*
 * Forwards the cropped image Uri, which may be null, to onImageCropperDone; nothing is checked
 * here, so the view model must handle null.
 */
package com.solroro.studio.screens.creation

import android.net.Uri
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

internal class ImageCropperDoneReference(
    private val receiver: ArtworkSelectorViewModel,
) : (Uri?) -> Unit {
    override fun invoke(croppedImageUri: Uri?) {
        receiver.onImageCropperDone(croppedImageUri)
    }
}
