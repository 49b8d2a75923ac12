/*
 * Adapts onPhotoEditorDone to a four-argument function type, so the photo editor's completion
 * handler can be handed over as a single object.
 */
package com.solroro.studio.screens.creation

import android.graphics.Bitmap
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel
import com.solroro.studio.screens.photoEditor.PhotoEditorLayer
import com.solroro.studio.utils.filter.FDOGParams

internal class PhotoEditorDoneReference(
    private val receiver: ArtworkSelectorViewModel,
) : (Bitmap?, Bitmap?, List<PhotoEditorLayer>, FDOGParams?) -> Unit {
    override fun invoke(
        cleanBitmap: Bitmap?,
        previewBitmap: Bitmap?,
        layers: List<PhotoEditorLayer>,
        fdogParams: FDOGParams?,
    ) {
        // The arguments go through in the same order: both bitmaps and the FDOG params may be
        // null, and the layer list is passed as is.
        receiver.onPhotoEditorDone(cleanBitmap, previewBitmap, layers, fdogParams)
    }
}
