/*
 * Adapts onTextEditorDone to a two-argument function type, so callers that know only this
 * signature can report the text editor's result.
 */
package com.solroro.studio.screens.creation

import android.graphics.Bitmap
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel
import com.solroro.studio.services.TextImagesDataSvc

internal class TextEditorDoneReference(
    private val receiver: ArtworkSelectorViewModel,
) : (Bitmap, TextImagesDataSvc.TextItemConfiguration) -> Unit {
    /**
     * Unlike the photo editor callback, this one takes a non-null preview bitmap and a non-null
     * configuration, so callers must supply both.
     */
    override fun invoke(previewBitmap: Bitmap, configuration: TextImagesDataSvc.TextItemConfiguration) {
        receiver.onTextEditorDone(previewBitmap, configuration)
    }
}
