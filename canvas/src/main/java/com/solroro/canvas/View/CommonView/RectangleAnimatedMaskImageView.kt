/*
 * Plays a rectangle mask animation over a bitmap. runAnimation clears the shown image and animates
 * a height between two values, deriving width from a fixed aspect ratio. Each frame invalidates,
 * and onDraw paints a rectangle of the current size, then composites the stored bitmap over it
 * with a PorterDuff mode. At the target size masking stops, and growing runs also resize the
 * layout and restore the bitmap as the image.
 */
package com.solroro.canvas.View.CommonView

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.roundToInt

class RectangleAnimatedMaskImageView : AppCompatImageView {
    var bitmap: Bitmap? = null
    private var endCallback: (() -> Unit)? = null

    private var initWidth: Float = 0.toFloat()
    private var initHeight: Float = 0.toFloat()
    private var destWidth: Float = 0.toFloat()
    private var destHeight: Float = 0.toFloat()
    private var curWidth: Float = 0.toFloat()
    private var curHeight: Float = 0.toFloat()
    private var mIsAnimated = false
    private var ratio: Float = 0.toFloat()

    var mode: PorterDuff.Mode = PorterDuff.Mode.DST_OUT

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : this(context, null) {

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    fun init() {
        // A hardware layer gives the view its own layer, so the PorterDuff compositing in onDraw
        // acts only on this view's pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    var animation: ValueAnimator? = null
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (mIsAnimated) {
            if (canvas == null) {
                return
            }

            val path = Path()

            path.addRect(
                (width - curWidth) / 2,
                (height - curHeight) / 2,
                (width + curWidth) / 2,
                (height + curHeight) / 2,
                Path.Direction.CCW
            )

            paint.xfermode = null
            // With the default DST_OUT, the rectangle survives only where the bitmap is
            // transparent; the bitmap's opaque pixels cut it away.
            canvas.drawPath(path, paint)
            paint.xfermode = PorterDuffXfermode(mode)
            canvas.drawBitmap(bitmap!!, 0f, 0f, paint)

            // Direction is taken from widths: growing runs finish by fixing layout params to the
            // destination size and showing the bitmap again, while shrinking runs only stop
            // masking.
            if (initWidth < destWidth) {
                if (curWidth >= destWidth || curHeight >= destHeight) {
                    mIsAnimated = false
                    getLayoutParams().width = destWidth.roundToInt()
                    getLayoutParams().height = destHeight.roundToInt()

                    setImageBitmap(bitmap)

                }
            } else if (initWidth > destWidth) {
                if (curWidth <= destWidth || curHeight <= destHeight) {
                    mIsAnimated = false
                }
            }

            Log.v(
                "ANIMATION", "curWidth: " + curWidth + ", curHeight: " + curHeight + ", destWidth: " + destWidth + ", destHeight: " + destHeight
            )
        }
    }

    fun setActualImageBitmap(bitmap: Bitmap) {
        // Ignored during a run, so the masked bitmap cannot be swapped mid-animation.
        if (mIsAnimated) {
            return
        }

        this.bitmap = bitmap
        setImageBitmap(bitmap)
    }

    fun runAnimation(
        initWidth: Float,
        initHeight: Float,
        destWidth: Float,
        destHeight: Float,
        duration: Long,
        mode: PorterDuff.Mode = PorterDuff.Mode.DST_OUT,
        endCallback: (() -> Unit)? = null
    ) {
        this.endCallback = endCallback
        setImageBitmap(null)
        this.mode = mode
        this.initWidth = initWidth
        this.initHeight = initHeight
        this.curWidth = initWidth
        this.curHeight = initHeight
        this.destWidth = destWidth
        this.destHeight = destHeight

        // Ratio comes from the destination, else from the start size: a 300x200 destination gives
        // 1.5, so a height of 100 draws 150 wide. If both sizes have a zero side, the previous
        // ratio is kept.
        if (destHeight != 0f && destWidth != 0f) {
            ratio = destWidth / destHeight
        } else if (initWidth != 0f && initHeight != 0f) {
            ratio = initWidth / initHeight
        }

        // Listeners are removed before cancel because cancelling also fires onAnimationEnd, which
        // would run the newly stored endCallback for the old run.
        animation?.let {
            it.removeAllUpdateListeners()
            it.removeAllListeners()
            it.cancel()
        }
        animation = null

        animation = ValueAnimator.ofFloat(initHeight, destHeight)
        animation!!.interpolator = DecelerateInterpolator()
        animation!!.duration = duration

        animation!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                // Reads the field rather than a captured value, so clearing it on detach
                // suppresses the callback.
                this@RectangleAnimatedMaskImageView.endCallback?.invoke()
                animation?.removeAllListeners()
            }
        })

        animation!!.addUpdateListener {
            curHeight = it.animatedValue as Float
            curWidth = curHeight * ratio

            invalidate()
        }

        mIsAnimated = true
        animation!!.start()
    }

    /**
     * After detach, no update or end notification reaches this view, though the animator itself is
     * not cancelled.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animation?.let {
            it.removeAllUpdateListeners()
            it.removeAllListeners()
        }
        endCallback = null
    }
}
