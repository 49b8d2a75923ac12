/*
 * Loads images in three ways: through Coil as a suspend call, through the platform decoders for
 * local content URIs, or through Fresco with a callback. It also writes bitmaps as compressed
 * files under the app's files or cache directory, and blends two bitmaps with a Porter-Duff mode.
 * The only shared state is the Context, which supplies the content resolver, the directories and
 * the Coil loaders. downloadBitmapToFile chains the Fresco loader into saveBitmap, so a successful
 * save runs inside a callback posted to the main looper.
 */
package com.solroro.studio.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.core.graphics.drawable.toBitmapOrNull
import androidx.core.net.toFile

import coil.Coil
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.File
import java.io.FileOutputStream

class BitmapSvc(private val context: Context) {
    /**
     * Chooses which app-private root directory saveBitmap writes under: Files maps to
     * context.filesDir and Cache maps to context.cacheDir.
     */
    enum class FileLocation {
        Files, Cache
    }

    suspend fun loadCoilCacheableDrawable(uri: Uri): Drawable {
        val request = ImageRequest.Builder(context)
            .data(uri)
            .build()
        // Uses Coil's shared singleton loader, so its memory and disk caches apply; the when needs
        // no else branch because the result is either a SuccessResult or an ErrorResult.
        return when (val result = Coil.imageLoader(context).execute(request)) {
            is SuccessResult -> result.drawable
            is ErrorResult -> {
                // Failures reach the caller as the exception Coil captured, never as a null
                // drawable.
                throw result.throwable
            }
        }
    }

    fun loadBitmapFromLocalUri(url: Uri): Bitmap? {
        return try {
            // Below API 28 this uses the deprecated MediaStore call; otherwise it uses
            // ImageDecoder, where isMutableRequired forces a mutable software bitmap instead of a
            // possible hardware one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(context.contentResolver, url)
            } else {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(context.contentResolver, url)
                ) { decoder, _, _ ->
                    decoder.isMutableRequired = true
                }
            }
        } catch (e: Exception) {
            // Any decode or resolver failure is printed and turned into a null result.
            e.printStackTrace()
            null
        }
    }

    suspend fun loadCoilBitmapFromUri(url: Uri): Bitmap? {
        // Builds a fresh ImageLoader on every call instead of using the shared Coil loader above.
        val imageLoader = ImageLoader(context)
        // Disabling hardware bitmaps keeps the drawable software-backed, so toBitmapOrNull gives
        // readable pixels; the result is null when the request yields no drawable or the drawable
        // cannot be converted.
        val request = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .build()
        return imageLoader.execute(request).drawable?.toBitmapOrNull()
    }

    fun loadBitmapFromUri(url: String, evictFromCache: Boolean = true, callback: ((image: Bitmap?) -> Unit)? = null) {
        // With the default of true, the URL is removed from Fresco's caches first, so the fetch
        // cannot return a stale cached image.
        if (evictFromCache) {
            val imagePipeline = Fresco.getImagePipeline()
            imagePipeline.evictFromCache(Uri.parse(url))
        }
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .build()
        val dataSource = Fresco
            .getImagePipeline()
            .fetchDecodedImage(request, this)

        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                callback?.invoke(null)
            }

            override fun onNewResultImpl(bitmap: Bitmap?) {
                // Only the final result is delivered, so intermediate results are ignored. The
                // bitmap is copied because Fresco's bitmap is only valid during this callback; a
                // null config falls back to ARGB_8888 and mutability is kept.
                if (dataSource.isFinished && bitmap != null) {
                    val bitmapCopy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, bitmap.isMutable)
                    val handler = Handler(Looper.getMainLooper())
                    // Success and finished-null results are posted to the main thread, while
                    // onFailureImpl invokes the callback directly on the executor's thread.
                    handler.post { callback?.invoke(bitmapCopy) }
                } else if (dataSource.isFinished) {
                    Handler(Looper.getMainLooper()).post { callback?.invoke(null) }
                }
            }
        }, CallerThreadExecutor.getInstance())
    }

    fun saveBitmap(
        bitmap: Bitmap,
        childDir: String? = null,
        filename: String,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 100,
        fileLocation: FileLocation = FileLocation.Files,
    ): File {
        // The path is root plus optional childDir plus filename; for example, Cache with childDir
        // "thumbs" and filename "a.jpg" gives cacheDir/thumbs/a.jpg.
        val filesDir = when (fileLocation) {
            FileLocation.Files -> context.filesDir
            FileLocation.Cache -> context.cacheDir
        }
        val path = filesDir.absolutePath +
                if (childDir != null) {
                    File.separator + childDir
                } else {
                    ""
                }

        val baseDir = File(path)
        baseDir.mkdirs()

        val imageFile = File(baseDir, filename)
        // createNewFile does nothing if the file already exists, and FileOutputStream then
        // overwrites its contents.
        imageFile.createNewFile()

        FileOutputStream(imageFile).use { bitmap.compress(format, quality, it) }

        return imageFile
    }

    fun saveBitmap(
        bitmap: Bitmap,
        uri: Uri,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 100
    ): File {
        // toFile only accepts file-scheme URIs and throws for other schemes, such as content URIs.
        val file = uri.toFile()
        file.createNewFile()
        FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        return file
    }

    fun downloadBitmapToFile(
        url: Uri,
        childDir: String? = null,
        filename: String,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        fileLocation: FileLocation = FileLocation.Files,
        callback: (File?) -> Unit
    ) {
        // Uses the loader's default cache eviction and saveBitmap's default quality of 100; an
        // exception thrown by saveBitmap propagates out of this callback rather than reaching the
        // caller's callback.
        loadBitmapFromUri(
            url = url.toString()
        ) { bitmap ->
            if (bitmap == null) {
                callback(null)
                return@loadBitmapFromUri
            }

            val file = saveBitmap(
                bitmap = bitmap,
                childDir = childDir,
                filename = filename,
                format = format,
                fileLocation = fileLocation
            )

            callback(file)
        }
    }

    fun blendBitmaps(
        firstImage: Bitmap,
        secondImage: Bitmap,
        mode: PorterDuff.Mode = PorterDuff.Mode.MULTIPLY,
        addSecondImageAsBg: Boolean = true
    ): Bitmap {
        // Returned on failure: a copy of the first image, or the partly drawn result once it exists
        var fallback = Bitmap.createBitmap(firstImage)
        try {
            // The output always has the first image's size and config, and any part of the second
            // image outside that area is cut off.
            val result = Bitmap.createBitmap(
                firstImage.width,
                firstImage.height,
                firstImage.config ?: Bitmap.Config.ARGB_8888
            )
            fallback = result
            val canvas = Canvas(result)

            // The second image is tiled across the output as an opaque base layer behind the
            // blend.
            if (addSecondImageAsBg) {
                val backgroundPaint = Paint()
                backgroundPaint.shader = BitmapShader(secondImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                canvas.drawRect(
                    0f, 0f,
                    firstImage.width.toFloat(), firstImage.height.toFloat(),
                    backgroundPaint
                )
            }

            // The first image is the destination and the tiled second image is the source. With
            // MULTIPLY, a first-image channel of 200 and a second of 128 give about 200×128/255 ≈
            // 100.
            val blendImage = Bitmap.createBitmap(
                firstImage.width,
                firstImage.height,
                firstImage.config ?: Bitmap.Config.ARGB_8888
            )
            val blendCanvas = Canvas(blendImage)
            blendCanvas.drawBitmap(firstImage, 0f, 0f, null)

            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(mode)
            paint.shader = BitmapShader(secondImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            blendCanvas.drawRect(
                0f, 0f,
                firstImage.width.toFloat(), firstImage.height.toFloat(),
                paint
            )

            // The blend is drawn over the background using normal source-over, so its transparent
            // areas show the tiled second image; the temporary layer is then recycled.
            canvas.drawBitmap(blendImage, 0f, 0f, null)
            blendImage.recycle()
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            return fallback
        }
    }
}
