/*
 * Cleanup that runs when a DisposableEffect leaves composition: it calls
 * PhotoEditorViewModel.onDestroy, then recycles the bitmap it was given.
 */
package com.solroro.studio.screens.photoEditor

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

class PhotoEditorDisposable(private val viewModel: PhotoEditorViewModel, private val emptyBitmap: Bitmap) : DisposableEffectResult {

    override fun dispose() {
        viewModel.onDestroy()
        emptyBitmap.recycle()
    }
}
