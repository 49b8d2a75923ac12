/*
 * Holds the photo editor's Compose snapshot state: outline and color-layer bitmaps, two
 * background-button flags, a spinner flag and one slider float per FilterParamName value. Writing
 * to these states recomposes their readers, and updateImageBitmap swaps both bitmaps together on
 * the main thread.
 */
package com.solroro.studio.screens.photoEditor

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

class PhotoEditorState {
    var outlineBitmap: MutableState<Bitmap?> = mutableStateOf(null)
    var colorLayerBitmap: MutableState<Bitmap?> = mutableStateOf(null)

    var showBgButton: MutableState<Boolean> = mutableStateOf(false)
    var backgroundEnabled: MutableState<Boolean> = mutableStateOf(false)

    val showSpinner: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Sized to the FilterParamName count, with every entry starting at 0.
     */
    var slidersStates: Array<MutableFloatState> = Array(FilterParamName.values().size) { mutableFloatStateOf(0f) }

    fun updateImageBitmap(newOutline: Bitmap?, newColorLayer: Bitmap?) {
        // Post always enqueues the work, so callers on any thread can hand in bitmaps, but the
        // swap happens after this call returns, even when called on the main thread.
        Handler(Looper.getMainLooper()).post {
            val oldOutline = outlineBitmap.value
            outlineBitmap.value = newOutline
            // Passing the same bitmap that is already shown keeps it; only a replaced bitmap is recycled.
            if (oldOutline !== newOutline) oldOutline?.recycle()

            val oldColorLayer = colorLayerBitmap.value
            colorLayerBitmap.value = newColorLayer
            if (oldColorLayer !== newColorLayer) oldColorLayer?.recycle()
        }
    }
}
