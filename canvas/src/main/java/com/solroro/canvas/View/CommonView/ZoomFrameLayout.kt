/*
 * Lets a single child view be pinch-zoomed between 1x and 8x and dragged while zoomed in, by
 * setting its scale and translation with the pivot at its top-left corner. Touches reach
 * processTouchEvent from both the touch listener and onInterceptTouchEvent. That method tracks a
 * drag or zoom mode, feeds the scale and tap detectors, then clamps and applies the offset that
 * onScale or the drag produced. animateZoomAndPan sets the same state and animates the child, and
 * touches are ignored until the animation ends.
 */
package com.solroro.canvas.View.CommonView

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.Interpolator
import android.widget.FrameLayout

open class ZoomFrameLayout: FrameLayout, ScaleGestureDetector.OnScaleGestureListener {
    companion object {
        private const val TAG = "ZoomLayout"

        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 8f
    }

    private enum class Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private var startX: Float = 0f
    private var startY: Float = 0f
    /**
     * Extra offsets that onScale scales along with dx and dy; at their default of zero they add
     * nothing.
     */
    var xOffset: Float = 0f
    var yOffset: Float = 0f
    private var dx: Float = 0f
    private var dy: Float = 0f
    var isZoomEnabled = true
    /**
     * Offset at the end of the last drag, so a new drag continues from it instead of jumping back
     * to zero.
     */
    private var prevDx: Float = 0f
    private var prevDy: Float = 0f
    private var lastScaleFactor: Float = 0f

    // Stores current mode of the operation
    private var mode = Mode.NONE
    private var isAnimated: Boolean = false
    var layoutMovedOrZoomed: (() -> Unit)? = null
    var clickListener: ((x: Float, y: Float) -> Unit)? = null
    private var scaleDetector: ScaleGestureDetector? = null
    private var clickDetector: GestureDetector? = null

    /**
     * Current scale for the layout
     */
    private var scale = 1f

    val currentScale: Float
        get() = scale

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        scaleDetector = ScaleGestureDetector(context, this)
        clickDetector = GestureDetector(context, ClickGestureDetector())
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return processTouchEvent(motionEvent)
            }
        })
    }

    fun processTouchEvent(motionEvent: MotionEvent?): Boolean {
        if (!isZoomEnabled) {
            return false
        }
        motionEvent ?: return false
        // Touches during an animation are consumed without changing any state.
        if (isAnimated) return true
        var processInternal = false
        when (motionEvent.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                Log.i(TAG, "DOWN")
                // At 1x there is nothing to pan, so no drag starts.
                if (scale > MIN_ZOOM) {
                    mode = Mode.DRAG
                    // startX holds the touch minus the old offset, so on MOVE dx = x - startX is
                    // the old offset plus the finger's travel; e.g. prevDx -50 and a down at 300
                    // give startX 350, and moving to 320 gives dx -30.
                    startX = motionEvent.x - prevDx
                    startY = motionEvent.y - prevDy
                }
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                Log.i(TAG, "UP")
                mode = Mode.NONE
                prevDx = dx
                prevDy = dy
            }

            MotionEvent.ACTION_POINTER_UP -> {
                mode = Mode.NONE
                processInternal = true
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                mode = Mode.ZOOM
                processInternal = true
            }
            MotionEvent.ACTION_MOVE -> if (mode == Mode.DRAG) {
                dx = motionEvent.x - startX
                dy = motionEvent.y - startY
                processInternal = true
            }
        }
        scaleDetector?.onTouchEvent(motionEvent)
        clickDetector?.onTouchEvent(motionEvent)
        if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
            parent.requestDisallowInterceptTouchEvent(true)
            // The scaled child exceeds its own size by width*(scale-1), so dx is kept in [-maxDx,
            // 0] and the child always covers its unscaled area; e.g. width 1000 at 2x gives maxDx
            // 1000, so dx 200 becomes 0 and dx -1500 becomes -1000.
            val maxDx = child().width * (scale - 1)
            val maxDy = child().height * (scale - 1)
            dx = Math.min(Math.max(dx, -maxDx), 0f)
            dy = Math.min(Math.max(dy, -maxDy), 0f)
            Log.i(TAG, "Width: ${child().width}, scale $scale, dx $dx, maxDx $maxDx, dy $dy, maxDy $maxDy")
            applyScaleAndTranslation()
        }
        return processInternal
    }

    /**
     * Running the same handling here lets drags and pinches over children that consume touches
     * still move the layout; a true result takes the gesture from the child.
     */
    open override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!isZoomEnabled) return false
        return super.onInterceptTouchEvent(ev) or processTouchEvent(ev)
    }

    var scaleAnimationUpdate: ((currentScale: Float) -> Unit)? = null

    fun getCurScale(): Float {
        return scale
    }

    fun animateZoomAndPan(zoom: Float, xPan: Float, yPan: Float, interpolator: Interpolator, duration: Long, endAction: (() -> Unit)? = null) {
        Log.d(TAG, "animate_zoom, xPan = $xPan, yPan = $yPan")
        applyScaleAndTranslation()
        // The target pan also becomes the drag base and current offset, so touches after the
        // animation continue from where it ends.
        prevDx = xPan
        prevDy = yPan
        dx = xPan
        dy = yPan
        scale = zoom
        isAnimated = true
        child()
                .animate()
                .scaleX(zoom)
                .setUpdateListener {
                    scaleAnimationUpdate?.invoke(child().scaleX)
                }
                .scaleY(zoom)
                .translationX(xPan)
                .translationY(yPan)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .withEndAction {
                    isAnimated = false
                    endAction?.invoke()
                }
    }

    override fun onScaleBegin(scaleDetector: ScaleGestureDetector): Boolean {
        Log.i(TAG, "onScaleBegin")
        return true
    }

    override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
        val scaleFactor = scaleDetector.scaleFactor
        Log.i(TAG, "onScale(), scaleFactor = $scaleFactor")
        // A factor whose sign differs from the previous one is skipped once and clears the memory,
        // so the next call is applied normally.
        if (lastScaleFactor != 0f && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
            lastScaleFactor = 0f
            return true
        }
        val originalScale: Float = scale
        // Scale factor used for Scaling.
        scale *= scaleFactor
        scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM))
        lastScaleFactor = scaleFactor
        //Scale factor used for moving the image.
        val adjustedScaleFactor = (scale / originalScale)
        Log.d(TAG, "onScale, adjustedScaleFactor = $adjustedScaleFactor")
        Log.d(TAG, "onScale, BEFORE dx/dy = $dx/$dy")
        val focusX = scaleDetector.focusX
        val focusY = scaleDetector.focusY
        Log.d(TAG, "onScale, focusX/focusy = $focusX/$focusY")
        // Scales the offset about the focus so the content under the fingers stays put: dx 0,
        // focus 100 and ratio 2 give dx = -100, and content point 100 then lands at -100 + 2*100 =
        // 100.
        dx += (adjustedScaleFactor - 1) * (dx - focusX)
        dy += (adjustedScaleFactor - 1) * (dy - focusY)

        dx += (adjustedScaleFactor - 1) * (xOffset)
        dy += (adjustedScaleFactor - 1) * (yOffset)

        Log.d(TAG, "onScale, dx/dy = $dx/$dy")
        return true
    }

    override fun onScaleEnd(scaleDetector: ScaleGestureDetector) {
        Log.i(TAG, "onScaleEnd")
    }

    private fun applyScaleAndTranslation() {
        child().scaleX = scale
        child().scaleY = scale
        // A top-left pivot makes translation the screen position of the child's origin, which the
        // clamp and focus math rely on.
        child().pivotX = 0f
        child().pivotY = 0f
        child().translationX = dx
        child().translationY = dy
        layoutMovedOrZoomed?.invoke()
    }

    private fun child(): View {
        // Requires a child at index 0; any further children are never transformed.
        return getChildAt(0)
    }

    open override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (scaleDetector == null) {
            init(context)
        }
    }

    open override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setOnTouchListener(null)
        clickDetector = null
        scaleDetector = null
    }

    inner class ClickGestureDetector : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            // Reports the tap position, or (0, 0) when no event is given.
            clickListener?.let { it(e?.x ?: 0f, e?.y ?: 0f) }
            return true
        }
    }
}
