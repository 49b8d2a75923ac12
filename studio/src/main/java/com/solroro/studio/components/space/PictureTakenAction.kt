/*
 * Adapts the listener's onPictureTaken into a function value that forwards each captured Bitmap.
 */
package com.solroro.studio.components.space

import android.graphics.Bitmap

private class PictureTakenAction(private val listener: SpaceUIState.Listener) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        listener.onPictureTaken(bitmap)
    }
}
