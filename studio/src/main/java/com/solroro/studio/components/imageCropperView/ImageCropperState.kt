/*
 * Holds the cropper's shared state: the image's pan offsets and zoom as Animatables, and the frame
 * size, padding, aspect ratio and loaded bitmap as Compose state. The listener passed in receives
 * init and crop requests.
 */
package com.solroro.studio.components.imageCropperView

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ImageCropperState(val listener: Listener) {
    interface Listener {
        fun onCropClick()
        fun init(sourceUrl: Uri, outputUrl: Uri, onCropResult: (Uri?) -> Unit)
    }

    /**
     * Offsets are the image's translation in frame pixels; the crop math reads them as negated and
     * divided by the total scale.
     */
    val imageOffsetX = Animatable(0f)
    val imageOffsetY = Animatable(0f)

    val imageScale = Animatable(1f)

    var frameWidth by mutableFloatStateOf(0f)
    var frameHeight by mutableFloatStateOf(0f)
    var framePadding by mutableFloatStateOf(0f)

    /**
     * Plain fields, not Compose state, so changing them does not trigger recomposition.
     */
    var minZoom = 1f
    var maxZoom = 5f
    var aspectRatio by mutableFloatStateOf(1f)

    var imageBitmap: Bitmap? by mutableStateOf(null)
}
