/*
 * Stacks a base image and an overlay bitmap in one frame so the overlay draws on top; a color
 * filter tints only the base image, and each view's height follows its image's aspect ratio at
 * full width.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class ColorStrainView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    lateinit var imageView: ImageView
    lateinit var overlayImage: ImageView


    init {
        init()
    }

    fun init() {

        imageView = ImageView(context)
        overlayImage = ImageView(context)

        imageView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        overlayImage.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        imageView.adjustViewBounds = true
        overlayImage.adjustViewBounds = true


        // Added after the base image, the overlay draws above it, and both are anchored at the
        // frame's top-left.
        addView(imageView)
        addView(overlayImage)
    }


    fun setOverlayBitmap(bitmap: Bitmap) = overlayImage.setImageBitmap(bitmap)
    fun setImageResourceId(id: Int) = imageView.setImageResource(id)

    fun setColorFilter(color: Int, mode: PorterDuff.Mode) = imageView.setColorFilter(color, mode)

}
