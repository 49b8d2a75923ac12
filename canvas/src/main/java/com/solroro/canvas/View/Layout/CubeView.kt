/*
 * Shows one square image tile on a black background, with left and top handle images and an
 * optional colored overlay. It adds a badge when the bitmap has no outline, animated overlays
 * loaded through Fresco (four selection lines plus next-in and next-out markers), and a redo or
 * trace prompt revealed by a circular ripple with a close button. init builds and stacks the fixed
 * child views. setBitmapAndViewPort must run next: it sizes and places every child from the
 * container size and cubes per row, and it creates the lateinit animation views that the show,
 * hide and click methods use. The last touch-down point is kept and used as the ripple's origin.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.Utils.Utils.calculateMinWidthScaledValue
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.math.roundToInt

class CubeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    var bitmap: Bitmap? = null
    /**
     * Side length in pixels of the square image. It is a Float because it comes from a division,
     * and it is rounded wherever a layout size is needed.
     */
    var imageHeight: Float = 0f
    /**
     * Thickness of both handles in pixels. The image is shifted right and down by this amount so
     * the handles fit to its left and above it.
     */
    var handleHeight: Int = 0
    lateinit var imageView: ImageView
    lateinit var coloredImageView: ImageView
    lateinit var leftHandle: ImageView
    lateinit var topHandle: ImageView
    lateinit var nextOutAnimation: SimpleDraweeView
    lateinit var nextInAnimation: SimpleDraweeView
    lateinit var noOutlineImage: ImageView
    /**
     * Filled by addSelectionLineAnimation with the four border lines, which are shown and hidden
     * together.
     */
    var lineAnimations = ArrayList<SimpleDraweeView>()
    var offset: Int = 0
    var visibleWidth: Int = 0
    var actualWidth: Int = 0
    /**
     * Coordinates of the last touch-down, relative to this view. showRedoAnim uses them as the
     * ripple's centre.
     */
    var lastTouchedX: Float = 0f
    var lastTouchedY: Float = 0f
    /**
     * Must be set before setBitmapAndViewPort, because that method is the only place it is given
     * to coloredImageView.
     */
    var coloredBitmap: Bitmap? = null
    var originalOffsetX: Float = 0f
    var originalOffsetY: Float = 0f
    var index: Int = 0
    /**
     * Limits the outline to the square image at its current position, with side imageHeight, so
     * the handles fall outside any shadow or clip. Until init has created imageView, the outline
     * is left empty.
     */
    var customOutlineProvider: ViewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            if (this@CubeView::imageView.isInitialized && outline != null) {
                val rect = Rect(
                        imageView.x.roundToInt(),
                        imageView.y.roundToInt(),
                        imageView.x.roundToInt() + imageHeight.roundToInt(),
                        imageView.y.roundToInt() + imageHeight.roundToInt())
                outline.setRect(rect)
            }
        }
    }
    var hasOutline = false
    var isOnArScreen = false
    var isActive = false
    lateinit var redoTextView: TextView
    lateinit var closeImage: ImageView
    lateinit var rippleView: View
    lateinit var rippleContainer: FrameLayout
    var redoListener: (() -> Unit)? = null
    var closeRedoListener: (() -> Unit)? = null
    /**
     * Cleared by stopAnimations, after which showColoredImage does nothing.
     */
    var needColoredImageAnimation = true


    init {
        init()
    }

    /**
     * Runs from the constructor. Children added later are drawn above earlier ones, so the ripple
     * container covers the image, overlay, handles and badge.
     */
    fun init() {
        imageView = ImageView(context)
        coloredImageView = ImageView(context)
        leftHandle = ImageView(context)
        topHandle = ImageView(context)
        noOutlineImage = ImageView(context)
        leftHandle.setImageResource(R.drawable.left_handle)
        topHandle.setImageResource(R.drawable.top_handle)
        coloredImageView.visibility = View.GONE

        //Create ripple, redo text and close button
        rippleView = View(context)
        // Clickable so the ripple gets its pressed and selected states from the redo_states
        // background.
        rippleView.isClickable = true
        rippleView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        rippleView.setBackgroundResource(R.drawable.redo_states)
        rippleContainer = FrameLayout(context)
        rippleContainer.addView(rippleView)
        // Records the touch-down point and returns false, so the event is not consumed and normal
        // click handling still happens.
        this.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                lastTouchedX = event.x
                lastTouchedY = event.y
            }
            false
        }
        redoTextView = TextView(context)
        // Text size and padding are scaled with calculateMinWidthScaledValue, so they grow with
        // the screen width.
        redoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateMinWidthScaledValue(22f))
        redoTextView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        redoTextView.setBackgroundResource(R.drawable.rounded_corners_white_bg)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        redoTextView.layoutParams = params
        redoTextView.visibility = View.GONE
        redoTextView.setPadding(calculateMinWidthScaledValue(25),
                calculateMinWidthScaledValue(10),
                calculateMinWidthScaledValue(25),
                calculateMinWidthScaledValue(10))
        rippleContainer.addView(redoTextView)
        redoTextView.setOnClickListener {redoListener?.invoke()}
        closeImage = ImageView(context)
        closeImage.setImageResource(R.drawable.tb_close_light)
        val size = calculateMinWidthScaledValue(42)
        val closeParams = FrameLayout.LayoutParams(size, size)
        closeParams.gravity = Gravity.TOP.or(Gravity.END)
        closeImage.layoutParams = closeParams
        closeImage.visibility = View.GONE
        rippleContainer.addView(closeImage)
        // Hides the prompt on this view before notifying the listener, so the listener sees it
        // already closing.
        closeImage.setOnClickListener {
            hideRedoAnim()
            closeRedoListener?.invoke()
        }
        rippleView.visibility = View.GONE

        //Padding
        val p = calculateMinWidthScaledValue(3)
        imageView.setPadding(p,p,p,p)
        coloredImageView.setPadding(p,p,p,p)
        noOutlineImage.setPadding(p,p,p,p)

        imageView.background = ColorDrawable(Color.BLACK)
        imageView.adjustViewBounds = true

        addView(imageView)
        addView(coloredImageView)
        addView(leftHandle)
        addView(topHandle)
        addView(noOutlineImage)
        addView(rippleContainer)
    }

    fun hideRedoAnim() {
        // Clearing the selected state drops the ripple's selected drawable state. The text and
        // close button fade over 300 ms and are set to GONE only when the fade ends.
        rippleView.isSelected = false
        rippleView.visibility = GONE
        redoTextView.clearAnimation()
        redoTextView.animate().alpha(0f).setDuration(300).withEndAction{redoTextView.visibility = GONE}
        closeImage.clearAnimation()
        closeImage.animate().alpha(0f).setDuration(300).withEndAction{closeImage.visibility = GONE}
    }

    /**
     * Chooses the localized key by isRedo. Alpha is set to 0 before each view is made visible so
     * the fade-in always starts from transparent. The ripple is then revealed from the last touch
     * point.
     */
    fun showRedoAnim(isRedo : Boolean) {
        if(isRedo)
            redoTextView.text = "RedoMC".localized()
        else
            redoTextView.text = "TraceMC".localized()
        redoTextView.clearAnimation()
        redoTextView.alpha = 0f
        redoTextView.visibility = VISIBLE
        redoTextView.animate().alpha(1f).setDuration(300)
        closeImage.clearAnimation()
        closeImage.alpha = 0f
        closeImage.visibility = VISIBLE
        closeImage.animate().alpha(1f).setDuration(300)
        selectButton(rippleView, (lastTouchedX - rippleContainer.x).toInt(), (lastTouchedY - rippleContainer.y).toInt())
        rippleView.visibility = VISIBLE
    }

    /**
     * Needs setBitmapAndViewPort to have run first, because nextInAnimation is lateinit and would
     * throw otherwise.
     */
    fun showNextAnim(){
        isActive = true
        for (la in lineAnimations)
            la.visibility = View.VISIBLE
        nextInAnimation.visibility = View.VISIBLE
    }
    
    /**
     * Resets the redo prompt as well, leaving the cube with no overlays and not active.
     */
    fun hideAnimations(){
        hideRedoAnim()
        isActive = false
        for (la in lineAnimations)
            la.visibility = View.GONE
        nextInAnimation.visibility = View.GONE
        nextOutAnimation.visibility = View.GONE
    }

    fun showColoredImage() {
        // Fades the overlay in over 500 ms. Does nothing once stopAnimations has cleared
        // needColoredImageAnimation.
        if(!needColoredImageAnimation) return
        coloredImageView.alpha = 0f
        coloredImageView.visibility = View.VISIBLE
        coloredImageView.animate().alpha(1f).setDuration(500)
                .withEndAction {
                    coloredImageView.animate().alpha(0f).setDuration(500)
                        .withEndAction{coloredImageView.visibility = View.GONE}
                }
    }

    fun stopAnimations() {
        needColoredImageAnimation = false
        coloredImageView.clearAnimation()
        clearAnimation()

    }

    /**
     * Fades out from the overlay's current alpha and marks it GONE only when the fade completes.
     */
    fun hideColoredImage() {
        coloredImageView.clearAnimation()
        coloredImageView.animate().alpha(0f).setDuration(500)
                .withEndAction { coloredImageView.visibility = View.GONE }

    }



    fun clickAnimation(){
        if(nextInAnimation.visibility == View.VISIBLE) {
            nextOutAnimation.visibility = View.GONE
            nextInAnimation.visibility = View.GONE
            nextOutAnimation.visibility = View.VISIBLE
        }
    }

    /**
     * Worked example: width 1080, height 1920 and 3 cubes per row give cubeWidth = 1080*864/3 =
     * 311040, so imageHeight ≈ 321.99. From that, handleLength = round(321.99*608/864) = 227,
     * handleHeight = round(300*227/800) = 85, offset = round(153*227/608) = 57, visibleWidth = 379
     * and actualWidth = 407.
     */
    fun setBitmapAndViewPort(bitmap: Bitmap, width: Int, height: Int, cubesInRow: Int) {
        this.bitmap = bitmap
        val cubeWidth = Math.min(width, height) * VIRTUAL_VIEWPORT_SIZE / cubesInRow.toFloat()
        imageHeight = cubeWidth / 966f
        val handleLength = Math.round(imageHeight * IMAGE_WIDTH / VIRTUAL_VIEWPORT_SIZE)
        handleHeight = Math.round(LEFT_HANDLE_HEIGHT * handleLength / 800f)
        offset = Math.round(OFFSET * handleLength / IMAGE_WIDTH)
        visibleWidth = Math.round(offset + imageHeight) // The image's width including the offset, the handle's width not included
        actualWidth = Math.round(imageHeight + handleHeight) // The image's width including the handle

        leftHandle.layoutParams = FrameLayout.LayoutParams(handleHeight, handleLength)
        topHandle.layoutParams = FrameLayout.LayoutParams(handleLength, handleHeight)
        // Centres each handle along its side of the image: 85 + (321.99 - 227)/2 ≈ 132.5 in the
        // example.
        topHandle.x = handleHeight + (imageHeight - handleLength) / 2
        leftHandle.y = handleHeight + (imageHeight - handleLength) / 2

        val imageHeightInt = Math.round(imageHeight)
        imageView.layoutParams = FrameLayout.LayoutParams(imageHeightInt, imageHeightInt)
        imageView.x = handleHeight.toFloat()
        imageView.y = handleHeight.toFloat()

        // The overlay and ripple container share the image's layout params and position, so they
        // cover exactly the same square.
        coloredImageView.layoutParams = imageView.layoutParams
        coloredImageView.x = imageView.x
        coloredImageView.y = imageView.y
        coloredImageView.setImageBitmap(coloredBitmap)

        rippleContainer.layoutParams = imageView.layoutParams
        rippleContainer.x = imageView.x
        rippleContainer.y = imageView.y

        // The bitmap is scaled to the rounded image size before blending, so the texture is
        // applied at display resolution.
        val canvasTile = BitmapFactory.decodeResource(resources, R.drawable.canvas_tile256)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageHeightInt, imageHeightInt, true)
        val blendedBitmap = Utils.blendBitmaps(scaledBitmap, canvasTile)
        imageView.setImageBitmap(blendedBitmap)

        noOutlineImage.x = imageView.x
        // The badge fills the lower-left quarter of the image.
        noOutlineImage.y = imageView.y + imageHeight/2
        noOutlineImage.layoutParams = FrameLayout.LayoutParams(imageHeightInt/2,imageHeightInt/2)
        noOutlineImage.setImageResource(R.drawable.no_outline_text)
        // showNoOutlineText reports true when the bitmap is only white or transparent, so
        // hasOutline is its negation.
        hasOutline = !showNoOutlineText(bitmap)//have an outline
        noOutlineImage.visibility = if(hasOutline) View.GONE else View.VISIBLE
        addAnimations(imageHeightInt)
        this.outlineProvider = customOutlineProvider
    }

    /**
     * Line thickness is 3% of the image side: 322 gives round(9.66) = 10. Half of that is added to
     * actualWidth because the lines stick out past the image by half their thickness.
     */
    fun addAnimations(width: Int) {
        val selectLineLength = Math.round(SELECTION_LINE_HEIGHT* width / 1000)
        actualWidth += selectLineLength/2
        //Selection line animations
        addSelectionLineAnimation(imageView.x - (selectLineLength/2), imageView.y, selectLineLength, width, 0f)

        // The right line starts at x + 322 - 10 + 5 = x + 317 in the example, so it is centred on
        // the right edge just as the left line is centred on the left edge at x - 5.
        addSelectionLineAnimation(imageView.x + width - selectLineLength + (selectLineLength/2), imageView.y, selectLineLength, width, 0f)

        // The horizontal lines use the vertical line's size rotated 90 degrees about a pivot at
        // half the view's height. This turns a 10x322 strip into a horizontal one at the same
        // origin.
        addSelectionLineAnimation(imageView.x, imageView.y - (selectLineLength/2), selectLineLength, width, 90f)

        addSelectionLineAnimation(imageView.x, imageView.y + width - selectLineLength + (selectLineLength/2), selectLineLength, width, 90f)

        // The next markers are 81% of the image and centred on it: 322 gives a size of 261 and a
        // margin of 30.5.
        val inAnimationSize = Math.round(width * NEXT_ANIMATION_PERCENTAGE)
        val margin = (width - inAnimationSize)/2f

        nextInAnimation = addAnimation("next_in", imageView.x + margin, imageView.y + margin, inAnimationSize, inAnimationSize)
        addView(nextInAnimation)

        nextOutAnimation = addAnimation("next_out", imageView.x + margin, imageView.y + margin, inAnimationSize, inAnimationSize)
        addView(nextOutAnimation)
    }

    /**
     * Each line loads the same animated WebP from assets and plays it automatically. It starts
     * GONE and is tracked in lineAnimations so showNextAnim and hideAnimations can toggle the
     * lines together.
     */
    fun addSelectionLineAnimation(x: Float, y: Float, width: Int, height: Int, rotation: Float) {
        val selectionLineUri = Uri.parse("asset:///selection_line.webp")
        val animatedDrawableView = SimpleDraweeView(context)
        val lp = FrameLayout.LayoutParams(width, height)
        animatedDrawableView.layoutParams = lp
        animatedDrawableView.x = x
        animatedDrawableView.y = y
        animatedDrawableView.pivotX = height / 2f
        animatedDrawableView.pivotY = height / 2f
        animatedDrawableView.rotation = rotation
        animatedDrawableView.controller = Fresco.newDraweeControllerBuilder().setUri(selectionLineUri).setAutoPlayAnimations(true).build()
        animatedDrawableView.visibility = View.GONE
        lineAnimations.add(animatedDrawableView)
        addView(animatedDrawableView)
    }

    /**
     * Unlike the selection lines, the created view is returned rather than added, so the caller
     * stores it and adds it to the layout.
     */
    fun addAnimation(name: String, x: Float, y: Float, width: Int, height: Int): SimpleDraweeView {
        val animationUri = Uri.parse("asset:///$name.webp")
        val animatedDrawableView = SimpleDraweeView(context)
        val lp = FrameLayout.LayoutParams(width, height)
        animatedDrawableView.layoutParams = lp
        animatedDrawableView.x = x
        animatedDrawableView.y = y
        animatedDrawableView.controller = Fresco.newDraweeControllerBuilder().setUri(animationUri).setAutoPlayAnimations(true).build()
        animatedDrawableView.visibility = View.GONE
        return animatedDrawableView
    }

    /**
     * Returns true only if every pixel is pure white or fully transparent. It stops early with
     * false as soon as a third distinct color appears, so a busy bitmap is rejected after a few
     * pixels. The list lookup stays cheap because it never holds more than three entries.
     */
    fun showNoOutlineText(bitmap: Bitmap): Boolean {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        val uniqueColors = mutableListOf<Int>()
        var counter = 0
        for (color in pixels) {
            if (color == Color.WHITE || color == Color.TRANSPARENT) {
                counter++
            }
            if (!uniqueColors.contains(color)) {
                uniqueColors.add(color)
            }
            if (uniqueColors.size > 2) {
                return false
            }
        }
        return counter == pixels.size
    }

    /**
     * The reveal grows from radius 0 at (startX, startY), in the button's own coordinates, to the
     * rendered height of imageView.
     */
    fun selectButton(button: View, startX: Int, startY: Int) {
        button.isSelected = true
        val anim = ViewAnimationUtils.createCircularReveal(button, startX, startY, 0f, imageView.height.toFloat())
        anim.start()
    }

    companion object {
        /**
         * Layout proportions in the units of a virtual viewport: handle thickness per 800 units of
         * handle length, and the offset per IMAGE_WIDTH units.
         */
        private const val LEFT_HANDLE_HEIGHT = 300f
        private const val IMAGE_WIDTH = 608f
        private const val OFFSET = 153f
        private const val VIRTUAL_VIEWPORT_SIZE = 864f
        /**
         * SELECTION_LINE_HEIGHT is read per 1000 units of image side.
         */
        private const val NEXT_ANIMATION_PERCENTAGE = 0.81f
        private const val SELECTION_LINE_HEIGHT = 30f
    }
}
