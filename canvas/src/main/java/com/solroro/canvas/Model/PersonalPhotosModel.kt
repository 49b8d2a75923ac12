/*
 * Loads a user photo, finds faces in it to suggest a square crop, and after cropping keeps a
 * downscaled copy plus a background-blurred twin made by native code. Both bitmaps are wrapped in
 * FDOG filters that render line-art outlines. Presets are rendered one at a time on demand, or all
 * together on a background ProcessingThread that writes PNG and white-backed JPEG files into the
 * presets folder and reports each index to the presenter. Native face-detector and
 * background-remover handles are Long addresses where 0 means not created; each is created lazily
 * and destroyed after use. The cropped and blurred bitmaps and their filters are shared across
 * threads and freed in onDestroy.
 */
package com.solroro.canvas.Model

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import com.solroro.canvas.Contracts.IPersonalPhotosContract
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Filter.CPXGLUtils
import com.solroro.canvas.Utils.Filter.FDOG
import com.solroro.canvas.Utils.Filter.FDOGParams
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.CropImageActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import com.yalantis.ucrop.util.BitmapLoadUtils
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * The Context is held weakly but dereferenced with !! in property initializers and most methods,
 * so it must still be alive whenever the model is built or called.
 */
class PersonalPhotosModel(
        public var context: WeakReference<Context>,
        public var presenter: IPersonalPhotosContract.IPresenter) : IPersonalPhotosContract.IModel{
    /**
     * Indexed by preset position. An empty string means no favourite for that preset; any other
     * value names a subfolder of presetsFolder that ProcessingThread copies that preset's outputs
     * into.
     */
    var favoritesDirs: Array<String>? = null
    /**
     * Maximum width in pixels of the cropped image; any wider image is scaled down to exactly this
     * width.
     */
    private val PROCESSING_SIZE = 1020
    private var croppedImage: Bitmap? = null
    /**
     * Filled by backgroundBlur and only read while wasBackgroundRemoved is true.
     */
    private var blurredImage: Bitmap? = null
    /**
     * Its width and height decide the size of the frame read back in processImageWithPreset.
     */
    var processingImage: Bitmap? = null
    var processingThread: Thread? = null
    var assetsManager = context.get()!!.assets
    /**
     * Lives in the app's internal files directory and is emptied each time a new crop is set.
     */
    val presetsFolder = File(context.get()!!.filesDir.absolutePath + File.separator + PRESETS_FOLDER)
    /**
     * Assigned in the init block; declaration order guarantees it is set before any method runs.
     */
    val filesDir: String
    var fdogFilter: FDOG? = null
    var blurredFdogFilter: FDOG? = null
    var hasFaces: Boolean = false
    /**
     * Native handles: 0 means no instance exists, and every destroy path resets the field to 0.
     */
    var bgRemoverAddr: Long = 0
    var faceDetectorAddr: Long = 0
    /**
     * Result of backgroundBlur; when false, blur presets are dropped or fall back to the unblurred
     * image.
     */
    var wasBackgroundRemoved: Boolean = false
    private var mCropImageUri: Uri? = null

    /**
     * Does nothing before a crop is loaded. Each call starts a new thread and overwrites the
     * stored reference, so stopProcessing reaches only the latest thread.
     */
    override fun processPresets() {
        if (croppedImage == null) return

        presenter.presetsProcessingStarted()
        processingThread = ProcessingThread()
        processingThread?.start()
    }

    override fun getCroppedImage(): Bitmap? = croppedImage

    /**
     * hasFaces is cleared first and the Uri is stored in both branches, so detectFaces can run
     * later once permission is granted. Exceptions are printed, and the presenter is then told
     * that detection completed with no face rectangle.
     */
    override fun tryDetectFaces(data: Intent) {
        try {
            val imageUri = data.data
            hasFaces = false
            if (CropImageActivity.isReadExternalStoragePermissionsRequired(context.get()!!, imageUri)) {
                mCropImageUri = imageUri
                presenter.permissionsRequired()
            } else {
                mCropImageUri = imageUri
                detectFaces()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            presenter.faceDetectionComplete(mCropImageUri.toString(), null)
        }
    }

    private fun ensureBGRemover() {
        if (bgRemoverAddr == 0L) {
            bgRemoverAddr = initBGRemover(assetsManager)
        }
    }

    /**
     * Precondition: croppedImage is set. Example: a 2040x1530 image gives ratio 0.5 and becomes
     * 1020x765, keeping the aspect ratio.
     */
    fun downScaleCroppedImage() {
        if (croppedImage!!.width <= PROCESSING_SIZE) return

        val scaleRatio = PROCESSING_SIZE.toFloat() / croppedImage!!.width
        val matrix = Matrix()
        matrix.postScale(scaleRatio, scaleRatio)
        croppedImage = Bitmap.createBitmap(croppedImage ?: return, 0, 0, croppedImage!!.width, croppedImage!!.height, matrix, false)
    }

    /**
     * Deletes only the direct entries; a non-empty favourites subfolder is not removed by
     * File.delete and stays. If a plain file sits at the path, it is replaced with a directory.
     */
    fun clearPresetsFolder() {
        if (!presetsFolder.exists()) {
            presetsFolder.mkdirs()
        } else {
            if (presetsFolder.isDirectory) {
                val files = presetsFolder.list()
                for (i in files.indices) {
                    Log.v("presets_bug", "removing preset $i")
                    val presetFile = File(presetsFolder, files[i])
                    presetFile.delete()
                }
            } else {
                presetsFolder.delete()
                presetsFolder.mkdirs()
            }
        }
    }

    /**
     * Ignored until favoritesDirs is assigned; position must lie within the array.
     */
    override fun markFavDirForItem(position: Int, dir: String) {
        if (favoritesDirs != null) {
            favoritesDirs!![position] = dir
        }
    }

    /**
     * interrupt only raises a flag. ProcessingThread checks it after each preset, so the preset in
     * progress still finishes and is reported.
     */
    override fun stopProcessing() {
        processingThread?.interrupt()
    }

    override fun detectFaces() {
        try {
            detectFacesPreCrop(mCropImageUri!!)
        } catch (e: Exception) {
            e.printStackTrace()
            presenter.faceDetectionComplete(mCropImageUri.toString(), null)
        }
    }

    /**
     * Doubles the divisor until both sides fit, then returns its inverse. Example: 4000x3000 with
     * a limit of 2048: divisor 1 gives 4000, too big; divisor 2 gives 2000 and 1500, so the result
     * is 0.5.
     */
    fun calculateScaleFactor(width: Int, height: Int, destWidthOrHeight: Int): Float {
        var scaleFactor = 1f
        if (height > destWidthOrHeight || width > destWidthOrHeight) {
            scaleFactor = 1f
            while (height / scaleFactor.toInt() > destWidthOrHeight || width / scaleFactor.toInt() > destWidthOrHeight) {
                scaleFactor *= 2f
            }
        }
        return 1 / scaleFactor
    }

    /**
     * Sizes are rounded; for example 4000x3000 at 0.5 gives 2000x1500, with no filtering.
     */
    fun downScaleBitmap(bitmap: Bitmap, scale: Float): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * scale),
                Math.round(bitmap.height * scale), false)
    }

    private fun ensureFaceDetector() {
        if (faceDetectorAddr == 0L) {
            faceDetectorAddr = initFaceDetector(assetsManager)
        }
    }

    /**
     * Resetting to 0 makes the next ensureFaceDetector build a fresh native detector.
     */
    fun releaseFaceDetector() {
        destroyFaceDetector(faceDetectorAddr)
        faceDetectorAddr = 0
    }

    /**
     * The full image is reduced by a power of two to fit the device's maximum bitmap size, so the
     * detected rectangles are in the reduced bitmap's coordinates.
     */
    private fun detectFacesPreCrop(imagePath: Uri) {
        val bmp = MediaStore.Images.Media.getBitmap(
                context.get()!!.contentResolver, imagePath)

        val scaleFactor = calculateScaleFactor(bmp.width,
                bmp.height, BitmapLoadUtils.calculateMaxBitmapSize(context.get()!!))
        val bitmap = downScaleBitmap(bmp, scaleFactor)

        Log.v(TAG, "scaleFactor: $scaleFactor")

        ensureFaceDetector()
        Log.i(TAG, "Running face detection model...")

        val time = System.currentTimeMillis()
        val facesData: FloatArray = detectFaces(bitmap, faceDetectorAddr)
        val diff = System.currentTimeMillis() - time

        //facesData[0] is number of faces, each subsequent 4 numbers correspond to the face bounding box
        if (facesData.isNotEmpty() && facesData[0] != 0f) {
            Log.i(TAG, "Face detection found " + facesData[0] + " faces. Elapsed: " + diff + " ms")
            val facesRects = ArrayList<Rect>()
            for (i in 0..facesData[0].toInt() - 1) {
                // Face i starts at index i*4+1; for the second face (i = 1) the values are read
                // from indices 5 to 8.
                val offset = i * 4 + 1
                val left = facesData[offset]
                val top = facesData[offset + 1]
                val width = facesData[offset + 2]
                val height = facesData[offset + 3]

                // Width and height are turned into right and bottom edges, and each float is
                // truncated to int.
                val rect = Rect((left).toInt(), (top).toInt(),
                        (left + width).toInt(), (top + height).toInt())
                facesRects.add(rect)
            }

            // All face boxes are merged into one rectangle that covers every face.
            var imageRect: Rect? = facesRects.getOrNull(0)
            for (i in 1 until facesRects.size) {
                imageRect?.union(facesRects[i])
            }

            if (imageRect != null) {
                hasFaces = true
                // Grows the shorter side evenly to make a square. Example: 200 wide by 120 high
                // gives delta 80, so top moves up 40 and bottom down 40, giving 200x200. With an
                // odd delta the integer halves lose one pixel.
                if (imageRect.width() > imageRect.height()) {
                    val delta = imageRect.width() - imageRect.height()
                    imageRect.top -= delta / 2
                    imageRect.bottom += delta / 2
                } else if (imageRect.width() < imageRect.height()) {
                    val delta = imageRect.height() - imageRect.width()
                    imageRect.left -= delta / 2
                    imageRect.right += delta / 2
                }
            }

            // The detector is torn down after every run, so each detection pays the native setup
            // cost again.
            releaseFaceDetector()
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }

            // The rectangle is null only if no face rectangle was built; otherwise it is already
            // squared.
            presenter.faceDetectionComplete(mCropImageUri.toString(), imageRect)

        } else {
            Log.i(TAG, "Face detection has no results")
            releaseFaceDetector()
            presenter.faceDetectionComplete(mCropImageUri.toString(), null)
        }
    }

    /**
     * Overwrites the file at path. Errors are only logged, and the File is still returned even if
     * nothing was written. Recycling happens in finally, so with needRecycle true the bitmap is
     * unusable afterwards even on failure. PNG ignores quality.
     */
    fun saveFile(bitmap: Bitmap, path: String, compressFormat: Bitmap.CompressFormat, needRecycle: Boolean = true, quality: Int = 80): File {
        val file = File(path)
        var ostream: FileOutputStream? = null

        try {
            file.createNewFile()
            ostream = FileOutputStream(file, false)
            bitmap.compress(compressFormat, quality, ostream)
        } catch (e: Exception) {
            Log.d("Main", "Exception")
            e.printStackTrace()
        } finally {
            ostream?.close()

            if (needRecycle) {
                bitmap.recycle() //очищаем bitmap, чтобы освобождать память
            }
        }

        return file
    }

    /**
     * Native entry points. Remover and detector instances are passed around as Long addresses
     * returned by the init calls.
     */
    external fun initBGRemover(assetManager: AssetManager): Long
    external fun backgroundBlur(bitmapInput: Bitmap, dstBitmap: Bitmap, blurSigma: Float, bgRemoverAddr: Long): Boolean
    external fun destroyBGRemover(bgRemoverAddr: Long): Boolean
    external fun initFaceDetector(assetManager: AssetManager): Long
    external fun detectFaces(bitmapInput: Bitmap, detectorAddr: Long): FloatArray
    external fun destroyFaceDetector(detectorAddr: Long)
    external fun vectorize(bitmapInput: Bitmap, dstBitmap: Bitmap, turdsize: Int, lineApprox: Float, smoothSigma: Float)


    /**
     * Old preset files are removed before the new crop loads, so outputs from the previous photo
     * never mix with the new ones.
     */
    override fun setCroppedImage(uri: Uri, callback: (Boolean) -> Unit) {
        clearPresetsFolder()
        saveCroppedImage(uri) {
            callback(it)
        }
    }

    /**
     * All work runs on a new thread, and the callback is called on that worker thread. The order
     * is load, downscale, save a copy, blur the background, build both filters, report.
     */
    fun saveCroppedImage(uri: Uri, callback: (Boolean) -> Unit) {
        val saveCroppedThread = Thread {
            run {
                try {
                    croppedImage = MediaStore.Images.Media.getBitmap(context.get()?.contentResolver, uri)
                } catch (e: Exception) {
                    callback(false)
                    return@Thread
                }

                if (croppedImage == null) {
                    callback(false)
                    return@Thread
                }
                downScaleCroppedImage()

                val ppFolderName = filesDir + File.separator + "PP"
                val ppFolder = File(ppFolderName)
                ppFolder.mkdirs()
                // needRecycle is false because croppedImage stays in use for filtering.
                saveFile(croppedImage!!, filesDir + File.separator + "PP/lastPPImage.png", Bitmap.CompressFormat.JPEG, false, 80)

                //init blurred image for background removal
                blurredImage = Bitmap.createBitmap(croppedImage!!.width, croppedImage!!.height, Bitmap.Config.ARGB_8888)

                ensureBGRemover()

                // A blur sigma of 0 is passed; the Boolean result decides whether blur presets are
                // offered later.
                wasBackgroundRemoved = backgroundBlur(croppedImage!!, blurredImage!!, 0f, bgRemoverAddr)

                // The remover is destroyed straight away; ensureBGRemover creates a new one on the
                // next crop.
                destroyBGRemover(bgRemoverAddr)
                bgRemoverAddr = 0

                // Filters are built only after blurring finishes, because blurredFdogFilter wraps
                // the filled blurredImage.
                fdogFilter?.destroy()
                blurredFdogFilter?.destroy()
                fdogFilter = FDOG(croppedImage!!)
                blurredFdogFilter = FDOG(blurredImage!!)

                callback(wasBackgroundRemoved)

            }
        }
        saveCroppedThread.start()
    }

    /**
     * Uses the blurred source only when the preset asks for blur and removal succeeded; otherwise
     * the original is used. A filter failure is only reported to analytics, and the frame is still
     * read back.
     */
    override fun processImageWithPreset(preset: FDOGParams, needVectorize: Boolean, saveImages: Boolean): Bitmap? {
        if (croppedImage == null) {
            return null
        }

        var localFdogFilter = fdogFilter
        processingImage = croppedImage!!

        if (preset.blur && wasBackgroundRemoved) {
            processingImage = blurredImage
            localFdogFilter = blurredFdogFilter
        }

        val success = localFdogFilter?.run(preset)
        if (success != true) {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.imageProcessingError)
        }
        // Returns null when no rendered frame can be read.
        var outlineBitmap = CPXGLUtils.saveFrame(processingImage!!.width, processingImage!!.height) ?: return null
        // When vectorizing, despeckle is passed as turdsize, with line approximation 0 and
        // smoothing sigma 5.
        val resultBitmap: Bitmap = if (needVectorize) {
            val vectorized = Bitmap.createBitmap(outlineBitmap.width, outlineBitmap.height, Bitmap.Config.ARGB_8888)
            vectorize(outlineBitmap, vectorized, preset.despeckle, 0f, 5f)
            vectorized
        } else {
            outlineBitmap
        }

        if (saveImages) {
            saveFile(resultBitmap, presetsFolder.absolutePath + "/preset.png", Bitmap.CompressFormat.PNG, false)
        }
        // The result is drawn over an opaque white bitmap of the same size, so the JPEG copy has a
        // solid background.
        val background = Bitmap.createBitmap(resultBitmap.width, resultBitmap.height, Bitmap.Config.ARGB_8888)
        background.eraseColor(Color.WHITE)
        val outlinesWithWhite = Utils.blendBitmaps(resultBitmap, background)
        if (saveImages) {
            saveFile(outlinesWithWhite!!, presetsFolder.absolutePath + "/preset_with_bg.jpg", Bitmap.CompressFormat.JPEG, false)
        }
        return outlinesWithWhite
    }

    /**
     * Filters are destroyed before the bitmaps they wrap are recycled. The face detector is
     * released elsewhere, after each detection.
     */
    override fun onDestroy() {
        fdogFilter?.destroy()
        blurredFdogFilter?.destroy()

        blurredImage?.recycle()
        croppedImage?.recycle()
        croppedImage = null
        blurredImage = null

        if (bgRemoverAddr != 0L) {
            destroyBGRemover(bgRemoverAddr)
            bgRemoverAddr = 0
        }
    }

    companion object {
        val TAG = "PERSONAL_PHOTOS_MODEL"
        val PRESETS_FOLDER = "presets"
    }

    init {
        val files = context.get()!!.filesDir
        filesDir = files.absolutePath
    }

    /**
     * Works on its own copies of the bitmaps and its own FDOG instances, so the shared filters
     * used by processImageWithPreset are not touched while it runs.
     */
    inner class ProcessingThread : Thread() {
        override fun run() {
            if (croppedImage == null) {
                return
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val time = System.currentTimeMillis()

            // Exits quietly if the crop disappears between the check above and the copy.
            val copiedImage = croppedImage?.copy(croppedImage?.config, true) ?: return
            val localFdogFilter = FDOG(copiedImage)

            var blurredImageFilter: FDOG? = null

            val copiedBlurredImage: Bitmap?
            if (wasBackgroundRemoved) {
                copiedBlurredImage = blurredImage!!.copy(blurredImage?.config, true)
                blurredImageFilter = FDOG(copiedBlurredImage!!)
            } else {
                copiedBlurredImage = null
            }

            val gson = Gson()
            // The preset list is parsed from the JSON config value cpxFilterParams on every run.
            val paramsSetsList = gson.fromJson(AppConfig.getStringByPath("cpxFilterParams"), Array<FDOGParams>::class.java)
                    .toMutableList()

            // Removing blur presets shifts later ones down, so file indices and favoritesDirs
            // positions follow the filtered list.
            if (!wasBackgroundRemoved) { //remove blur effects set
                paramsSetsList.removeAll { it.blur }
            }

            var i = 0
            for (params in paramsSetsList) {

                if (params.blur && wasBackgroundRemoved) { //if it blurred image
                    blurredImageFilter?.run(params)
                } else {
                    localFdogFilter.run(params)
                }

                // When the frame cannot be read, the preset is skipped without advancing i, so the
                // next preset takes its number.
                var outlineBitmap = CPXGLUtils.saveFrame(copiedImage.width, copiedImage.height) ?: continue

                val background = Bitmap.createBitmap(outlineBitmap.width, outlineBitmap.height, Bitmap.Config.ARGB_8888)
                background.eraseColor(Color.WHITE)
                val outlinesWithWhite = Utils.blendBitmaps(outlineBitmap, background)


                // Both files are saved with recycling on, so the outline and white-backed bitmaps
                // are freed once written.
                Log.w("presets_tag", "Finish preset " + i)

                //creating outline without bg
                val file = saveFile(outlineBitmap, presetsFolder.absolutePath + "/preset_" + i + ".png",
                        Bitmap.CompressFormat.PNG)
                //creating outline with white bg
                val file90 = saveFile(outlinesWithWhite!!, presetsFolder.absolutePath + "/preset_with_bg_" + i + ".jpg", Bitmap.CompressFormat.JPEG)

                //clearing Fresco cache
                Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file90))

                // Copies both outputs into the favourite's folder under fixed names; favoritesDirs
                // must be at least as long as the preset list.
                if (favoritesDirs != null && favoritesDirs!![i] != "") {
                    val targetDir = File(presetsFolder.absolutePath + File.separator + favoritesDirs!![i])
                    val outlineBW = File(targetDir.absolutePath + File.separator + "outline.png")
                    if (file.exists()) {
                        Utils.copyFile(file, outlineBW)
                    }
                    val outlineColor = File(targetDir.absolutePath + File.separator + "image_with_bg.jpg")
                    if (file90.exists()) {
                        Utils.copyFile(file90, outlineColor)
                    }
                }

                // Called on this background thread after the files for index i exist.
                presenter.pictureProcessed(i)
                i++
                if (interrupted()) {
                    break
                }
            }

            // Releases this thread's own filters and bitmap copies. The shared croppedImage and
            // blurredImage stay alive.
            localFdogFilter.destroy()

            blurredImageFilter?.destroy()

            //освобождаем память
            copiedImage.recycle()
            copiedBlurredImage?.recycle()
            Log.v("Main", "processing finished in " + (System.currentTimeMillis() - time) / 1000f)
        }
    }
}
