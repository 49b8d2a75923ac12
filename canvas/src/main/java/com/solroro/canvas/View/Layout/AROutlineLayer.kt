/*
 * Warps an image and an optional orange border onto an arbitrary quadrilateral inside an AR view.
 * setCorners must run first: it fits the layer to the corners' bounding box, scales the layer up
 * so the border fits, and stores a perspective matrix that maps that box onto the four corners
 * relative to the layer's own origin. Until then, both draw passes return early. The show and hide
 * methods animate the image view's alpha and, separately, a border alpha between 0 and 0.5 that
 * onDraw reads.
 */
package com.solroro.canvas.View.Layout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.solroro.canvas.Utils.AppConfig
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
class AROutlineLayer : FrameLayout {

    /**
     * Border opacity from 0 to 0.5, set by the show and hide animators; onDraw turns it into a
     * paint alpha, so 0.5 becomes 128.
     */
    private var mCurrentBorderAlpha = 0f
    private val STROKE_WIDTH = 2f
    private var mStrokeWidth = 0f
    private val mPaint: Paint
    private val mOutlineView: View
    private var mPerspectiveMatrix: Matrix? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mOutlineView = View(context)
        mPaint = Paint()
        addView(mOutlineView)
        mOutlineView.x = 0f
        mOutlineView.y = 0f

        // The border is drawn only when this config value is the string "true"; otherwise the
        // stroke width stays 0 and no margins or scaling apply.
        if (AppConfig.getStringByPath("ar/surfaceBorder") == "true") {
            mStrokeWidth = STROKE_WIDTH
        }
        val lp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        val strokeWidthInt = mStrokeWidth.toInt()
        // Inset the image by the stroke width so it stays inside the border.
        lp.setMargins(strokeWidthInt, strokeWidthInt, strokeWidthInt, strokeWidthInt)
        mOutlineView.layoutParams = lp
        mPaint.color = Color.parseColor("#f99217")
        mPaint.style = Paint.Style.STROKE
        // A stroke straddles the rectangle edge and onDraw clips to the rectangle, so doubling
        // leaves a visible band of mStrokeWidth.
        mPaint.strokeWidth = mStrokeWidth * 2
        mPaint.isAntiAlias = true
        setWillNotDraw(false)
    }

    fun animateOutlineHide(endAction: () -> Unit) {
        mOutlineView.animate().alpha(0f).setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { endAction() }
        // Each call starts a new animator; endAction runs only when the image fade ends,
        // independently of this border fade.
        val animator = ValueAnimator.ofFloat(0.5f, 0f)
        animator.duration = 1000
        animator.addUpdateListener { valueAnimator ->
            mCurrentBorderAlpha = valueAnimator.animatedValue as Float
            invalidate()
        }
        animator.start()
    }

    fun animateOutlineShow(currentOpacity: Float) {
        mOutlineView.alpha = 0f
        mOutlineView.visibility = View.VISIBLE
        // Fades in to full opacity, then settles at currentOpacity over another second.
        mOutlineView.animate().alpha(1.0f).setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { mOutlineView.animate().alpha(currentOpacity).setDuration(1000) }

        val animator = ValueAnimator.ofFloat(0f, 0.5f)
        animator.duration = 1000
        animator.addUpdateListener { valueAnimator ->
            mCurrentBorderAlpha = valueAnimator.animatedValue as Float
            invalidate()
        }
        animator.start()
    }

    fun hideOutline() {
        mOutlineView.visibility = View.GONE
    }

    fun setOutlineAlpha(alpha: Float) {
        mOutlineView.alpha = alpha
    }

    fun setImage(img: Bitmap) {
        mOutlineView.background = BitmapDrawable(resources, img)
    }

    /**
     * Corners are in the parent's coordinates and must span a nonzero width and height, because
     * both are divisors in the stroke scale below.
     */
    fun setCorners(topLeft: PointF, topRight: PointF, bottomRight: PointF, bottomLeft: PointF) {
        val left = min(topLeft.x, bottomLeft.x)
        val top = min(topLeft.y, topRight.y)
        val width = max(bottomRight.x, topRight.x) - left
        val height = max(bottomRight.y, bottomLeft.y) - top

        // Scale the layer up so that the outline stroke fits around the surface.
        val smallestWidth = width
        val smallestHeight = height
        // With a width of 200 and a stroke of 2, scaleX is 204 / 200 = 1.02, which adds the stroke
        // on each side.
        scaleX = (smallestWidth + (mStrokeWidth * 2)) / smallestWidth
        scaleY = (smallestHeight + (mStrokeWidth * 2)) / smallestHeight

        // Size and position this layer to the bounding box of the corners.
        this.post {
            // Posted so the new size and position are applied from the UI thread's queue after
            // this call returns, while the matrix below is set at once.
            val backgroundParams = layoutParams
            backgroundParams.width = width.roundToInt()
            backgroundParams.height = height.roundToInt()
            layoutParams = backgroundParams

            x = left
            y = top
        }

        // Box corners in the order top-left, top-right, bottom-left, bottom-right, matching the
        // order of dst.
        val src = floatArrayOf(0f, 0f, width, 0f, 0f, height, width, height)
        val dst = floatArrayOf(
            topLeft.x,
            topLeft.y,
            topRight.x,
            topRight.y,
            bottomLeft.x,
            bottomLeft.y,
            bottomRight.x,
            bottomRight.y
        )
        // All we need to do is set the matrix to transform the bitmap into the correct place.
        // We also add a translation to force the layer to account for being offset in the main view.
        val matrix = Matrix()
        matrix.setPolyToPoly(src, 0, dst, 0, 4)
        // Translate by the offset of the layer.
        matrix.postTranslate(-left, -top)

        mPerspectiveMatrix = matrix
    }

    override fun dispatchDraw(canvas: Canvas?) {
        if (canvas == null || mPerspectiveMatrix == null) {
            // Nothing can be drawn before the matrix and canvas are set up.
            return
        }
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null || mPerspectiveMatrix == null) {
            // Nothing can be drawn before the matrix and canvas are set up.
            return
        }

        // Set the canvas to take the dimensions and shape of our matrix
        canvas.setMatrix(mPerspectiveMatrix)
        // The clip is given in the box's own coordinates, so after the matrix it follows the
        // quadrilateral.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        // Draw the border rectangle
        if (mStrokeWidth != 0f) {
            mPaint.alpha = (mCurrentBorderAlpha * 255).roundToInt()
            @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), mPaint!!)
        }
    }

    companion object {
        const val TAG = "AROutlineLayer"
    }
}
