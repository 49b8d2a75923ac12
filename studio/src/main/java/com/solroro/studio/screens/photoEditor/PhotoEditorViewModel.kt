/*
 * Turns an image loaded from a URI into traced artwork. The image is downscaled, a
 * blurred-background copy is made, and each version is wrapped in an FDOG filter. Slider and
 * background-toggle events change the shared currentPreset and post filter runs to a private
 * HandlerThread, which push outline and color bitmaps into uiState. Final runs also rebuild
 * lastArtworkImage and layers, which onDone copies, extends and hands to the onDone callback. init
 * must run first, because every render is posted to the handler it creates; onDestroy joins that
 * thread before freeing filters and bitmaps.
 */
package com.solroro.studio.screens.photoEditor

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.graphics.createBitmap
import androidx.lifecycle.ViewModel
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.ImageProcessingSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.services.SavedArtworkConfiguration
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.utils.filter.FDOG
import com.solroro.studio.utils.filter.FDOGParams
import com.solroro.studio.utils.getLocalized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements KoinComponent so the four services below are resolved lazily through inject() on
 * first use.
 */
class PhotoEditorViewModel(private val assetManager: AssetManager) : ViewModel(), KoinComponent {
    private val bitmapSvc: BitmapSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()
    private val imageProcessingSvc: ImageProcessingSvc by inject()

    /**
     * Invoked from onDone on the processing thread. maskBitmap is null when the flow was skipped,
     * and filterParams is the live currentPreset object, not a copy.
     */
    var onDone: ((maskBitmap: Bitmap?, grayscaleBitmap: Bitmap?, layers: List<PhotoEditorLayer>, filterParams: FDOGParams) -> Unit)? = null

    /**
     * Maximum working width in pixels. For example, a 2040x1530 image is scaled by 0.5 to
     * 1020x765, while narrower images are left as they are.
     */
    private val processingSize = 1020

    /**
     * blurredImage is the background-blurred variant of croppedImage, and each FDOG below wraps
     * one of the two.
     */
    private var blurredImage: Bitmap? = null
    private var croppedImage: Bitmap? = null
    /**
     * Holds the artwork from the latest final render; it is used for sharing and copied as the
     * mask in onDone.
     */
    private var lastArtworkImage: Bitmap? = null
    private var fdogFilter: FDOG? = null
    private var blurredFdogFilter: FDOG? = null

    /**
     * Set by the first onDone and cleared only by init, so further slider, toggle and done events
     * are ignored until the editor is reopened.
     */
    private var preventUserInput = false

    private var processingHandlerThread: HandlerThread? = null
    private var processingHandler: Handler? = null

    val uiState: PhotoEditorState = PhotoEditorState()

    var layers: MutableList<PhotoEditorLayer> = ArrayList()

    /**
     * Sliders and the background toggle mutate this object in place; init replaces it.
     */
    private var currentPreset = FDOGParams(0.15f, 2.1f, 0.7f, 100f, 20, false)

    /**
     * The key order of this map fixes which slider state belongs to which parameter (see
     * getSliderStateByFilterParam).
     */
    private val filterRanges = try {
        appConfigSvc.configFilterRanges
    } catch (e: Exception) {
        appConfigSvc.defaultFilterRanges
    }

    /**
     * The blurred filter is chosen only when the preset asks for blur, the background button is
     * visible and a blurred image exists; otherwise the plain filter is used.
     */
    private val useBlurredFilter: Boolean
        get() = currentPreset.blur && uiState.showBgButton.value && blurredImage != null

    private val currentFilter: FDOG?
        get() = if (useBlurredFilter) blurredFdogFilter else fdogFilter

    private var currentImageUrl: Uri = Uri.EMPTY

    private external fun vectorize(
        bitmapInput: Bitmap,
        dstBitmap: Bitmap,
        turdsize: Int,
        lineApprox: Float,
        smoothSigma: Float
    )

    private external fun vectorizeColors(
        bitmapInput: Bitmap,
        dstBitmap: Bitmap,
        spotLevels: FloatArray,
        spotColors: IntArray,
        turdsize: Int,
        smoothSigma: Float
    )

    /**
     * Implemented natively; getGrayScaleLayer passes a fresh bitmap of the input's size and
     * returns it as the result.
     */
    private external fun makeGrayscaleBitmap(bitmapInput: Bitmap, dstBitmap: Bitmap)

    fun init(imageUrl: Uri, configuration: SavedArtworkConfiguration?) {
        preventUserInput = false

        // Each init replaces the worker thread; quitSafely lets the old thread finish its
        // already-due work before it stops.
        processingHandlerThread?.quitSafely()
        processingHandlerThread = HandlerThread("PhotoEditorProcessing").apply { start() }
        processingHandler = Handler(processingHandlerThread!!.looper)

        uiState.showSpinner.value = true
        uiState.showBgButton.value = false

        // Only a PhotoItemConfiguration carries a saved filter; null or any other configuration
        // falls back to the app default.
        currentPreset = if (configuration is PhotoImagesDataSvc.PhotoItemConfiguration) {
            configuration.filter
        } else {
            appConfigSvc.defaultFilter
        }

        // Slider positions are derived from the new preset before any render is queued.
        setInitialSlidersPositions()

        // Reopening the same image keeps the cached bitmaps and filters; the preset and slider
        // positions are reset above and the preset is rendered again with the cached filters.
        if (currentImageUrl == imageUrl) {
            uiState.showBgButton.value = blurredImage != null
            processCurrentPreset(true) { outlineBitmap, colorBitmap ->
                uiState.updateImageBitmap(outlineBitmap, colorBitmap)
                if (uiState.showBgButton.value) {
                    uiState.backgroundEnabled.value = !currentPreset.blur
                }
                uiState.showSpinner.value = false
            }
            return
        }
        currentImageUrl = imageUrl

        // hasBg reports whether a blurred background was produced, and only then is the background
        // toggle initialised from the preset.
        saveCroppedImage(imageUrl) { hasBg ->
            processCurrentPreset(true) { outlineBitmap, colorBitmap ->
                uiState.updateImageBitmap(outlineBitmap, colorBitmap)
                if (hasBg) {
                    uiState.backgroundEnabled.value = !currentPreset.blur
                }
                uiState.showSpinner.value = false
            }
        }
    }

    fun onShareBtnClick() {
        // Does nothing until a final render has produced artwork.
        lastArtworkImage?.let {
            val bgBitmap = createBitmap(it.width, it.height)
            // JPEG stores no alpha, so the artwork is flattened onto white before it is saved to
            // the cache and shared.
            bgBitmap.eraseColor(Color.WHITE)
            val blendBitmap = bitmapSvc.blendBitmaps(it, bgBitmap)
            bgBitmap.recycle()
            val file = bitmapSvc.saveBitmap(
                blendBitmap,
                filename = "lastVectorizedPresetWithBgBitmap.jpg",
                format = Bitmap.CompressFormat.JPEG,
                fileLocation = BitmapSvc.FileLocation.Cache
            )
            blendBitmap.recycle()

            shareIntentSvc.shareFile(
                file,
                "image/jpeg",
                extraText = getLocalized("ImageShareSubject")
            )
        }
    }

    fun onBackgroundBtnClick() {
        if (preventUserInput) {
            return
        }

        // backgroundEnabled and preset.blur are kept as opposites, and the final render that
        // follows refreshes the artwork and the layers.
        uiState.backgroundEnabled.value = !uiState.backgroundEnabled.value
        currentPreset.blur = !uiState.backgroundEnabled.value

        processCurrentPreset(true) { outlineBitmap, colorBitmap ->
            uiState.updateImageBitmap(outlineBitmap, colorBitmap)
        }
    }

    fun onSliderPositionChange(position: Float, filterParamName: FilterParamName) {
        if (preventUserInput) { return }

        if (filterRanges[filterParamName] == null) {
            return
        }

        val filterRange = filterRanges[filterParamName]!!
        // Linear mapping from the 0..1 position into the range; for example, a range of 0.1..0.5
        // at position 0.25 gives 0.1 + 0.4 * 0.25 = 0.2.
        val currentParamValue = (filterRange.lower + (filterRange.upper - filterRange.lower) * position)

        when (filterParamName) {
            FilterParamName.MidTones -> currentPreset.spotLevels[0] = currentParamValue
            FilterParamName.Contours -> currentPreset.contours = currentParamValue
            FilterParamName.Details -> currentPreset.details = currentParamValue
            FilterParamName.Blackness -> currentPreset.blackness = currentParamValue
            FilterParamName.LineWidth -> currentPreset.lineWidth = currentParamValue
        }

        getSliderStateByFilterParam(filterParamName).value = position

        // This is a non-final render: it does not cancel queued jobs or rebuild the layers, which
        // onSliderPointerUp does.
        processCurrentPreset { outlineBitmap, colorBitmap ->
            uiState.updateImageBitmap(outlineBitmap, colorBitmap)
        }
    }

    fun getSliderStateByFilterParam(filterParamName: FilterParamName): MutableState<Float> {
        // The index is the parameter's position in the filterRanges key order, so slidersStates
        // must hold an entry for every key.
        return uiState.slidersStates[filterRanges.keys.indexOf(filterParamName)]
    }

    fun onSliderPointerUp() {
        if (preventUserInput) {
            return
        }

        // Final render: it drops queued intermediate slider renders and rebuilds lastArtworkImage
        // and layers.
        processCurrentPreset(true) { outlineBitmap, colorBitmap ->
            uiState.updateImageBitmap(outlineBitmap, colorBitmap)
        }
    }

    fun onSkip() {
        // Runs the same pipeline as onDone but passes a null mask to the callback.
        onDone(false)
    }

    fun onDone(saveArtwork: Boolean = true) {
        uiState.showSpinner.value = true
        if (preventUserInput) {
            return
        }

        // Set before queueing, so a second tap while the final render is pending returns early.
        preventUserInput = true

        processCurrentPreset(true) { outlineBitmap, colorBitmap ->
            val maskBitmap = lastArtworkImage?.copy(lastArtworkImage?.config ?: Bitmap.Config.ARGB_8888, true)

            val grayscaleBitmap =
                croppedImage?.copy(croppedImage?.config ?: Bitmap.Config.ARGB_8888, true)

            for (layer in layers) {
                Log.v("LAYER", layer.name)
                layer.bitmap = layer.bitmap.copy(
                    layer.bitmap.config ?: Bitmap.Config.ARGB_8888,
                    true
                )
            }

            // Appended after the outline and midtone layers in this order: grayscale, then shades
            // (if quantize returns a bitmap), then inverted artwork. When spotLevels[0] is 0 the
            // list starts empty, so grayscale comes first.
            croppedImage?.let { croppedImage ->
                val grayscaleLayer = getGrayScaleLayer(croppedImage)
                layers.add(
                    PhotoEditorLayer(
                        bitmap = grayscaleLayer,
                        name = getLocalized("TraceGrayscaleLayerName")
                    )
                )

                currentFilter?.let {
                    val quantizedBitmap =
                        it.quantize(3, 4f, true)
                    if (quantizedBitmap != null) {
                        layers.add(
                            PhotoEditorLayer(
                                bitmap = quantizedBitmap,
                                name = getLocalized("TraceShadesLayerName")
                            )
                        )
                    }
                }
            }


            if (maskBitmap != null) {
                layers.add(
                    PhotoEditorLayer(
                        bitmap = getInvertedBitmap(maskBitmap),
                        name = getLocalized("TraceInvertedArtworkLayerName")
                    )
                )
            }

            onDone?.let {
                it(
                    if(saveArtwork) maskBitmap else null,
                    grayscaleBitmap,
                    layers,
                    currentPreset
                )
            }
        }
    }

    private fun getInvertedBitmap(image: Bitmap): Bitmap {
        val invertedBitmap = image.copy(image.config ?: Bitmap.Config.ARGB_8888, true)
        for (x in 0..<invertedBitmap.width) {
            for (y in 0..<invertedBitmap.height) {
                // Reading and writing one pixel at a time costs about 780,000 calls for a 1020x765
                // image. For example, 0xFF102030 becomes 0xFFEFDFCF.
                val pixel = invertedBitmap.getPixel(x, y)
                // Inverts the RGB channels and keeps alpha
                invertedBitmap.setPixel(x, y, pixel xor 0xFFFFFF)
            }
        }

        return invertedBitmap
    }

    /**
     * Output has the input's dimensions and the default bitmap config of createBitmap.
     */
    private fun getGrayScaleLayer(image: Bitmap): Bitmap {
        val dstBitmap = createBitmap(image.width, image.height)
        makeGrayscaleBitmap(image, dstBitmap)
        return dstBitmap
    }

    private fun setInitialSlidersPositions() {
        for (filterParamName in filterRanges.keys) {
            val filterRange = filterRanges[filterParamName]!!

            val currentParamValue: Float = when (filterParamName) {
                FilterParamName.MidTones -> currentPreset.spotLevels[0]
                FilterParamName.Contours -> currentPreset.contours
                FilterParamName.Details -> currentPreset.details
                FilterParamName.Blackness -> currentPreset.blackness
                FilterParamName.LineWidth -> currentPreset.lineWidth
            }

            // Inverse of the mapping in onSliderPositionChange; for example, a value of 0.2 in a
            // 0.1..0.5 range gives (0.2 - 0.1) / 0.4 = 0.25.
            getSliderStateByFilterParam(filterParamName).value =
                (currentParamValue - filterRange.lower) / (filterRange.upper - filterRange.lower)
        }
    }

    private fun saveCroppedImage(imageUrl: Uri, callback: (Boolean) -> Unit) {
        bitmapSvc.loadBitmapFromUri(imageUrl.toString()) { bitmap ->
            croppedImage = bitmap

            // A failed load reports no background straight away and posts no processing, so the
            // later render sees a null croppedImage and returns null bitmaps.
            if (croppedImage == null) {
                callback(false)
                return@loadBitmapFromUri
            }

            // Downscaling, blurring and building both filters run on the processing thread, so the
            // later processCurrentPreset jobs queue behind this one. The previous image's filters
            // are destroyed before they are replaced, so no old blurred filter outlives its image.
            processingHandler?.post {
                downScaleCroppedImage()

                bitmapSvc.saveBitmap(
                    croppedImage!!,
                    "PP",
                    "lastPPImage.png",
                    Bitmap.CompressFormat.JPEG
                )

                blurredImage =
                    createBitmap(croppedImage!!.width, croppedImage!!.width)
                blurredImage =
                    imageProcessingSvc.blurBackgroundStrong(croppedImage!!)
                // This flag also decides the useBlurredFilter choice and is the value passed to
                // the callback.
                uiState.showBgButton.value = blurredImage != null

                fdogFilter?.destroy()
                fdogFilter = null
                blurredFdogFilter?.destroy()
                blurredFdogFilter = null
                // A filter is built only for a bitmap that exists and has not been recycled, so
                // either filter can stay null.
                if (croppedImage != null && !croppedImage!!.isRecycled) {
                    fdogFilter = FDOG(croppedImage!!)
                }

                if (blurredImage != null && !blurredImage!!.isRecycled) {
                    blurredFdogFilter = FDOG(blurredImage!!)
                }

                // Called on the processing thread, so the render it queues runs after this job
                // finishes.
                callback(uiState.showBgButton.value)
            }
        }
    }

    private fun downScaleCroppedImage() {
        // Requires croppedImage to be non-null. Images are only shrunk, never enlarged, and the
        // aspect ratio is kept because both axes use the same ratio.
        if (croppedImage!!.width > processingSize) {
            val sampleRatio = processingSize.toFloat() / croppedImage!!.width
            val matrix = Matrix()
            matrix.postScale(sampleRatio, sampleRatio)
            croppedImage?.let {
                // Passing false as the filter argument samples without bilinear filtering.
                croppedImage = Bitmap.createBitmap(
                    it, 0, 0,
                    it.width, it.height, matrix, false
                )
            }
        }
    }

    private fun processCurrentPreset(
        isFinal: Boolean = false,
        callback: (outlineBitmap: Bitmap?, colorBitmap: Bitmap?) -> Unit
    ) {
        if (isFinal) {
            // A final render removes every job still waiting on the handler, so queued
            // intermediate renders never run after it.
            processingHandler?.removeCallbacksAndMessages(null)
        }

        processingHandler?.post {
            // Callbacks always run on the processing thread, including this null result.
            if (croppedImage == null) {
                callback(null, null)
                return@post
            }

            val filter = currentFilter
            // Index 0 is treated as the outline and index 1 as the colored output; a missing
            // filter or a short list yields nulls.
            val bitmaps = filter?.run(currentPreset)
            val bmpOutput: Bitmap? = bitmaps?.getOrNull(0)
            val bmpColored: Bitmap? = bitmaps?.getOrNull(1)

            if (isFinal) {
                // A mid-tone level of 0 means the artwork is the outline alone and there are no
                // layers; otherwise the colored output is blended into the artwork and two layers
                // are built.
                if (currentPreset.spotLevels[0] == 0f) {
                    if (bmpOutput != null) {
                        lastArtworkImage = Bitmap.createBitmap(bmpOutput)
                    }
                    layers = ArrayList()
                } else if (bmpOutput != null && bmpColored != null) {
                    lastArtworkImage = getBlendedArtwork(bmpOutput, bmpColored)
                    // This second filter run uses export colors, and the plain colored output is
                    // used when it returns nothing.
                    val midtoneLayer = getColorExportLayer(filter, currentPreset)

                    layers = mutableListOf(
                        PhotoEditorLayer(
                            bitmap = bmpOutput,
                            name = getLocalized("TraceOutlineLayerName")
                        ),
                        PhotoEditorLayer(
                            bitmap = midtoneLayer ?: bmpColored,
                            name = getLocalized("TraceMidtoneLayerName")
                        )
                    )
                }
            }

            callback(bmpOutput, bmpColored)
        }
    }

    fun onDestroy() {
        // join waits for the worker to stop, so no running job can use the filters or bitmaps that
        // are destroyed and recycled below.
        processingHandlerThread?.quitSafely()
        processingHandlerThread?.join()
        fdogFilter?.destroy()
        fdogFilter = null
        blurredFdogFilter?.destroy()
        blurredFdogFilter = null
        blurredImage?.recycle()
        blurredImage = null
        lastArtworkImage?.recycle()
        lastArtworkImage = null
        croppedImage?.recycle()
        croppedImage = null
        uiState.outlineBitmap.value?.recycle()
        uiState.outlineBitmap.value = null
        uiState.colorLayerBitmap.value?.recycle()
        uiState.colorLayerBitmap.value = null
        // Clearing the URL makes the next init reload the image instead of reusing the freed
        // caches.
        currentImageUrl = Uri.EMPTY
    }

    private fun getColorExportLayer(
        currentFilter: FDOG?,
        currentPreset: FDOGParams
    ): Bitmap? {
        // The configured mid-tone export color is followed by six zero colors, while spotLevels
        // and the other fields stay as in the preset.
        val exportPreset = currentPreset.copy(
            spotColors = appConfigSvc.midtonesExportColor + IntArray(6) { 0 }
        )
        currentFilter?.run(exportPreset)?.apply {
            getOrNull(1)?.let {
                return it
            }
        }
        return null
    }

    private fun getBlendedArtwork(outlineLayer: Bitmap, colorLayer: Bitmap): Bitmap? {
        val whiteBitmap =
            createBitmap(outlineLayer.width, outlineLayer.height)
        whiteBitmap.eraseColor(Color.WHITE)

        // The color layer is first flattened with white, and the outline is then combined with
        // that result using DST_OVER; both intermediate bitmaps are recycled, so only the returned
        // bitmap remains.
        val firstBlend = bitmapSvc.blendBitmaps(colorLayer, whiteBitmap)
        whiteBitmap.recycle()

        val secondBlend =
            bitmapSvc.blendBitmaps(outlineLayer, firstBlend, PorterDuff.Mode.DST_OVER)
        firstBlend.recycle()

        return secondBlend
    }
}
