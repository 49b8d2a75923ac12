/*
 * Displays a remote preview image at its natural proportions and lets the user download and share
 * it. The URL constructor stores the address and starts a Fresco load, and the controller listener
 * resizes the drawee to the image's aspect ratio once the final image arrives.
 * downloadAndSharePreview fetches the same URL to a file, flattens it onto white and passes it to
 * the share dialog. It requires the context to be a MainActivity, since every cast to it throws
 * otherwise.
 */
package com.solroro.canvas.View.Layout.FinishPageSections

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.widget.FrameLayout

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo

import java.io.File
import java.io.FileOutputStream

class PhotoSection(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Runs after init, so photoView is already bound. This constructor is the only writer of
     * mPreviewUrl, so XML-built instances keep an empty URL.
     */
    constructor(context: Context, previewUrl: String) : this(context, null) {
        mPreviewUrl = previewUrl

        initImage()
    }

    // members
    private var mPreviewUrl: String = ""

    // views
    private lateinit var photoView : SimpleDraweeView


    init {
        inflate(context, R.layout.view_photo_section, this)
        clipChildren = false
        clipToPadding = false

        photoView = findViewById(R.id.photo_view)
    }


    //Functions
    fun getImageRect() : Rect {
        //현재 view의 상대 위치
        val location = IntArray(2)
        // Gives window coordinates of the top-left corner: at (40,300) with size 600x800 the
        // result is Rect(40,300,640,1100). Before layout, width and height are 0.
        photoView.getLocationInWindow(location)

        return Rect(location[0],location[1],location[0] + photoView.width,location[1] + photoView.height)
    }

    fun initImage() {
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(mPreviewUrl)
            .setControllerListener(object : BaseControllerListener<ImageInfo?>() {
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    // The ratio is width over height, so a 1200x1600 image gives 0.75. A null
                    // imageInfo gives 0 divided by 1, which is 0.
                    photoView.aspectRatio = (imageInfo?.width?.toFloat() ?: 0f) / (imageInfo?.height?.toFloat() ?: 1f)
                }
            })
            .build()

        photoView.controller = controller
    }

    fun downloadAndSharePreview() {
        (context as MainActivity).hideLoading()

        Utils.downloadFile(context, mPreviewUrl) { file ->
            (context as MainActivity).hideLoading()
            // A null file means the download failed, so the error box is shown instead of sharing.
            if (file != null) {
                addWhiteBackgroundToImage(file)
                Utils.showFinalPageShareDialog(file, context as MainActivity)
            } else {
                (context as MainActivity).showErrorMessageBox()
            }
        }
    }

    fun addWhiteBackgroundToImage(file: File) {
        val bitmap = BitmapFactory.decodeFile(file.path)
        // The new bitmap is pre-filled with white and the decoded image is drawn over it, so
        // transparent areas become white. The result then overwrites the downloaded file as a
        // quality-100 JPEG.
        val mutableBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        mutableBitmap.eraseColor(Color.WHITE)

        val canvas = Canvas(mutableBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        try {
            val fos = FileOutputStream(file)
            mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
