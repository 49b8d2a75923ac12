/*
 * Loads a source image, snaps an initial zoom and pan so it covers the frame, and on crop maps the
 * visible frame back to source pixels, saves them and reports the result. init must run before
 * onCropClick, because it stores the output Uri and the result callback. Both steps read frame
 * size, padding and aspect ratio from uiState, so these need real values before init's coroutine
 * runs.
 */
package com.solroro.studio.components.imageCropperView

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.utils.compose.toInt
import com.solroro.studio.utils.downScale
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The cropper's state, held by one view model per store owner. */
@Composable
fun getImageCropperUIState(): ImageCropperState = viewModel<ImageCropperViewModel>().uiState

class ImageCropperViewModel: ViewModel(), ImageCropperState.Listener, KoinComponent {
    private val bitmapSvc: BitmapSvc by inject()

    private var outputUrl: Uri? = null

    private var onCropResult: ((Uri?) -> Unit)? = null

    /**
     * The state gets this view model as its listener, so calls made through uiState.listener
     * arrive here.
     */
    val uiState = ImageCropperState(this)

    override fun init(sourceUrl: Uri, outputUrl: Uri, onCropResult: (Uri?) -> Unit) {
        this.outputUrl = outputUrl
        this.onCropResult = onCropResult

        // Runs in viewModelScope, so it is cancelled with the view model; scale and offsets are
        // set only after the bitmap loads.
        viewModelScope.launch {
            uiState.imageBitmap = bitmapSvc.loadBitmapFromLocalUri(sourceUrl)

            val imageBitmap = uiState.imageBitmap
            // If no bitmap loaded, both sizes fall back to 1, giving a ratio of 1.
            val imageWidth = imageBitmap?.width ?: 1
            val imageHeight = imageBitmap?.height ?: 1

            // Initial zoom so the image covers the frame including its padding
            val imageWHRatio: Float = imageWidth.toFloat() / imageHeight
            // At scale 1 the aspect-padded copy spans the frame width exactly. The ratio-of-ratios
            // factor makes the image's shorter side fill the frame, and the padding factor
            // enlarges the result further. Example: frameWidth 300, padding 20, a 2:1 image with
            // aspectRatio 1 gives 340/300 × 2 ≈ 2.27.
            var scale: Float = ((uiState.frameWidth + uiState.framePadding * 2) / uiState.frameWidth)
            scale *= if (imageWHRatio > uiState.aspectRatio) {
                (imageWHRatio / uiState.aspectRatio)
            } else {
                (uiState.aspectRatio / imageWHRatio)
            }
            uiState.imageScale.snapTo(scale)

            // Scaling is about the top-left corner, so this shift keeps the image centred.
            // Example: frameWidth 300 and scale 2 give -150.
            val translateX = uiState.frameWidth * (1 - scale) / 2
            val translateY = uiState.frameHeight * (1 - scale) / 2

            uiState.imageOffsetX.snapTo(translateX)
            uiState.imageOffsetY.snapTo(translateY)
        }
    }

    override fun onCropClick() {
        // Cropping the padded copy keeps coordinates consistent with the scale set in init.
        val bitmap = createAspectRatioBitmap(uiState.imageBitmap)
        if (bitmap != null) {
            // Frame pixels per bitmap pixel at zoom 1. Example: frame 300 and bitmap 1000 give
            // 0.3; at zoom 2 totalScale is 0.6, so outputWidth is 500.
            val unitPixelSize: Float =
                uiState.frameWidth / bitmap.width
            val totalScale: Float =
                uiState.imageScale.value * unitPixelSize

            val outputWidth =
                min((uiState.frameWidth / totalScale).roundToInt().toDouble(), bitmap.width.toDouble()).toInt()
            val outputHeight =
                min((uiState.frameHeight / totalScale).roundToInt().toDouble(), bitmap.height.toDouble()).toInt()

            // Clamped to the range 0 to (width minus outputWidth) so the rectangle stays inside
            // the bitmap. Example: offset -150 and totalScale 0.6 give 250.
            val outputLeft =
                min(max((-uiState.imageOffsetX.value / totalScale).roundToInt().toDouble(), 0.0), (bitmap.width - outputWidth).toDouble()).toInt()

            val outputTop =
                min(max((-uiState.imageOffsetY.value / totalScale).roundToInt().toDouble(), 0.0), (bitmap.height - outputHeight).toDouble()).toInt()

            // Any exception, including the one thrown when a computed size rounds to 0, becomes
            // null and is reported as a failed crop.
            val cropBitmap = try {
                Bitmap.createBitmap(bitmap, outputLeft, outputTop, outputWidth, outputHeight).downScale(1000)
            } catch (e: Exception) {
                null
            }

            if (cropBitmap == null) {
                Log.v("crop_result", "NULL")
                onCropResult?.invoke(null)
            } else {
                try {
                    // A save failure also reports null; if no callback is set, the result is
                    // dropped.
                    bitmapSvc.saveBitmap(cropBitmap, outputUrl!!)
                    onCropResult?.invoke(outputUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    onCropResult?.invoke(null)
                }
            }
        } else {
            // No loaded image, so the crop fails with null.
            onCropResult?.invoke(null)
        }

    }

    // Centers the source on a white canvas matching the frame's aspect ratio
    private fun createAspectRatioBitmap(srcBmp: Bitmap?): Bitmap? {
        if (srcBmp == null) return null

        val bitmapWidth: Int
        val bitmapHeight: Int
        val srcWHRatio: Float = srcBmp.width.toFloat() / srcBmp.height

        // A wider source keeps its width and gains height. Example: 400x200 with aspectRatio 1
        // gives 400x400.
        if (srcWHRatio > uiState.aspectRatio) {
            bitmapWidth = srcBmp.width
            bitmapHeight = (srcBmp.width / uiState.aspectRatio).roundToInt()
        } else {
            bitmapWidth = (srcBmp.height * uiState.aspectRatio).roundToInt()
            bitmapHeight = srcBmp.height
        }

        val bitmap = Bitmap.createBitmap(
            bitmapWidth,
            bitmapHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.White.toInt())
        // The destination rectangle has the source's own size, centred, so the source is drawn
        // unscaled and white bands fill the rest.
        canvas.drawBitmap(
            srcBmp,
            null,
            RectF(
                ((bitmapWidth - srcBmp.width) / 2f),
                ((bitmapHeight - srcBmp.height) / 2f),
                ((bitmapWidth - srcBmp.width) / 2f) + srcBmp.width,
                ((bitmapHeight - srcBmp.height) / 2f) + srcBmp.height
            ),
            null
        )
        return bitmap
    }

}
