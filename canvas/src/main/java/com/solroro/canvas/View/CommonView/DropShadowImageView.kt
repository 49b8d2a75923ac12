/*
 * Draws a blurred, darkened copy of the drawable behind the image, offset and allowed to spread
 * past the normal clip. RenderScript objects are created in onAttachedToWindow and destroyed in
 * onDetachedFromWindow, so shadows are generated only while attached. onDraw builds the shadow
 * lazily through getBitmapFromDrawable and getShadowBitmap, caches it, and draws it before the
 * superclass paints the image. Every invalidate drops that cache, so the next draw rebuilds it.
 */
package com.solroro.canvas.View.CommonView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.Matrix4f
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import androidx.renderscript.ScriptIntrinsicColorMatrix

import com.solroro.canvas.R

open class DropShadowImageView : AppCompatImageView {

    private var offset = 0f
    private var forceClip = false
    /**
     * Created only on attach outside edit mode; onDetachedFromWindow skips them in edit mode,
     * where they never exist.
     */
    private lateinit var rs: RenderScript
    private lateinit var blurScript: ScriptIntrinsicBlur
    private lateinit var colorMatrixScript: ScriptIntrinsicColorMatrix
    private val rect = Rect()
    var isTranslucent = false
        set(value) {
            field = value
            invalidate()
        }

    private var blurRadius = 0f

    private var clipShadow = false

    /**
     * Cached result of getShadowBitmap; null means the next onDraw regenerates it if a blur radius
     * is set.
     */
    private var shadowBitmap: Bitmap? = null

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Entries are read by index; any attribute missing from XML falls back to 0 or false, and
        // a blur radius of 0 means no shadow is ever generated.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DropShadowImageView)
        setBlurRadius(typedArray.getDimensionPixelSize(0, 0).toFloat())
        offset = typedArray.getDimensionPixelSize(4, 0).toFloat()
        clipShadow = typedArray.getBoolean(1, false)
        isTranslucent = typedArray.getBoolean(3, false)
        setForceClip(typedArray.getBoolean(2, false))
        typedArray.recycle()
    }

    // Clamps to the range accepted by ScriptIntrinsicBlur
    private fun setBlurRadius(radius: Float) {
        // For example 30 becomes 25 and -2 becomes 0.
        blurRadius = if (radius < 0) {
            0f
        } else if (radius > 25) {
            25f
        } else {
            radius
        }
    }

    private fun setForceClip(set: Boolean) {
        forceClip = set
        invalidate()
    }

    /**
     * Converts dp to pixels before clamping: at density 2, 10dp gives 20px, while 15dp gives 30px
     * and is clamped to 25.
     */
    fun setBlurRadiusDP(radius: Float) {
        setBlurRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                resources.displayMetrics
            )
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (!isInEditMode && canvas != null) {
            if (shadowBitmap == null && blurRadius > 0f) {
                generateShadow()
            }
            drawable?.let { dw ->
                val bounds = dw.copyBounds()
                shadowBitmap?.let { sb ->

                    canvas.let { c ->
                        c.save()
                        // With clipShadow set no shadow is drawn; otherwise the clip grows by
                        // twice the blur radius on each side, so radius 10 widens a 100px clip to
                        // 140px and the blurred edge is not cut off.
                        if (!clipShadow) {
                            c.getClipBounds(rect)
                            rect.inset(blurRadius.toInt() * -2, blurRadius.toInt() * -2)
                            if (forceClip) {
                                c.clipRect(rect)
                            } else {
                                c.save()
                                c.clipRect(rect)
                            }
                            // Drawn before super.onDraw so the image paints over its own shadow.
                            c.drawBitmap(sb, bounds.left.toFloat(), bounds.top.toFloat(), null)
                            if (!forceClip) {
                                c.restore()
                            }
                        }
                        c.restore()
                    }
                }
            }
        }
        super.onDraw(canvas)
    }

    fun setOffset(off: Float) {
        offset = off
        invalidate()
    }

    /**
     * Setters route through here, so any change to offset, blur or flags discards the cached
     * shadow for the next draw.
     */
    override fun invalidate() {
        shadowBitmap = null
        super.invalidate()
    }

    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            blurScript.destroy()
            colorMatrixScript.destroy()
            rs.destroy()
        }
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        if (!isInEditMode) {
            // Lets the shadow render outside this view's bounds; the cast assumes the parent is a
            // ViewGroup.
            if (forceClip) {
                (parent as ViewGroup).clipChildren = false
            }
            rs = RenderScript.create(context)
            val element = Element.U8_4(rs)
            blurScript = ScriptIntrinsicBlur.create(rs, element)
            colorMatrixScript = ScriptIntrinsicColorMatrix.create(rs, element)
        }
        super.onAttachedToWindow()
    }

    /**
     * The color matrix writes into tmpOut, then the blur reads tmpOut and writes back over the
     * source allocation, which is copied into sourceBitmap; the input bitmap is overwritten and
     * returned.
     */
    private fun getShadowBitmap(sourceBitmap: Bitmap): Bitmap {
        val allocation = Allocation.createFromBitmap(rs, sourceBitmap)
        val tmpOut = Allocation.createTyped(rs, allocation.type)

        // Translucent keeps 40% of each color and 60% of alpha, so (200,100,50,255) becomes about
        // (80,40,20,153); otherwise colors go to zero and alpha to 40%, giving a black silhouette
        // with alpha 102 for opaque pixels.
        if (isTranslucent) {
            val bitmapFactor = 0.4f
            val alphaFactor = 0.6f
            val mat = Matrix4f(
                floatArrayOf(
                    bitmapFactor, 0f, 0f, 0f,
                    0f, bitmapFactor, 0f, 0f,
                    0f, 0f, bitmapFactor, 0f,
                    0f, 0f, 0f, alphaFactor
                )
            )
            colorMatrixScript.setColorMatrix(mat)
        } else {
            val alphaFactor = 0.4f
            val mat = Matrix4f(
                floatArrayOf(
                    0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 0f,
                    0f, 0f, 0f, alphaFactor
                )
            )
            colorMatrixScript.setColorMatrix(mat)
        }
        colorMatrixScript.forEach(allocation, tmpOut)
        blurScript.setRadius(blurRadius)
        blurScript.setInput(tmpOut)
        blurScript.forEach(allocation)
        allocation.copyTo(sourceBitmap)

        allocation.destroy()
        tmpOut.destroy()
        return sourceBitmap
    }

    private fun generateShadow() {
        drawable?.let {
            shadowBitmap = getShadowBitmap(getBitmapFromDrawable())
        }
    }


    private fun getBitmapFromDrawable(): Bitmap {
        val dw: Drawable = drawable
        val blur = blurRadius
        // Enlarged by blur and offset so the shifted image still fits; a 100px-wide view with blur
        // 10 and offset 5 gives 115px.
        val width = width + blur.toInt() + offset.toInt()
        val height = height + blur.toInt() + offset.toInt()

        val bitmap =
            if (width > 0 && height > 0) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

        val canvas = Canvas(bitmap)
        val matrix = this.imageMatrix
        // Padding plus the image matrix puts the drawable where the ImageView draws it, then
        // shifted by offset on both axes.
        canvas.translate(
            (paddingLeft + offset),
            (paddingTop + offset)

        )
        if (matrix != null) {
            canvas.concat(matrix)
        }
        dw.draw(canvas)
        return bitmap
    }
}
