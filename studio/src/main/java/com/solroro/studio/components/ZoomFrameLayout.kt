/*
 * Lets the user pinch-zoom and drag the first child view by writing scale and translation onto
 * that child, with the pivot at its top-left corner. Touches reach processTouchEvent from both
 * interception and the touch listener. A tap detector reports single taps to clickListener, and
 * the multi-touch detector calls onScale and onMove, which update dx, dy and scale.
 * applyScaleAndTranslation then pushes those values to the child and fires layoutMovedOrZoomed.
 * animateZoomAndPan sets the same state at once and animates the child, and pinch and drag input
 * is consumed without effect until the animation ends.
 */
package com.solroro.studio.components

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.FrameLayout
import com.solroro.studio.components.cameraView.MultiTouchGestureDetector
import kotlin.math.max
import kotlin.math.min

/**
 * 간단한 zoom frame layout
 */
class ZoomFrameLayout : FrameLayout, MultiTouchGestureDetector.OnMultiTouchGestureListener
{
    companion object
    {
        private const val TAG = "ZoomLayout"

        private const val MIN_ZOOM = 1.0F
        private const val MAX_ZOOM = 20.0F
    }

    private var clickDetector: GestureDetector? = null
    private var multiTouchGestureDetector: MultiTouchGestureDetector? = null

    private var dx = 0F
    private var dy = 0F
    private var prevDx = 0F
    private var prevDy = 0F
    private var scale = 1F

    private var xOffset = 0F
    private var yOffset = 0F

    private var isAnimated = false

    var clickListener: ((Float, Float) -> Unit)? = null
    var layoutMovedOrZoomed: (() -> Unit)? = null
    private var scaleAnimationUpdate: ((Float) -> Unit)? = null

    private fun init(context: Context) {
        clickDetector = GestureDetector(context, ClickGestureDetector())
        multiTouchGestureDetector = MultiTouchGestureDetector(context, this)

        setOnTouchListener{ _, motionEvent ->
            processTouchEvent(motionEvent)
        }
    }

    var isZoomEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // 확대가 비활성화 되어 있으면, 이벤트를 가로채지 않는다
        if (!isZoomEnabled)
            return false

        // Both results are computed before combining, so processTouchEvent runs on every
        // intercepted event; returning true takes the gesture away from the children.
        val superInterceptTouchEvent = super.onInterceptTouchEvent(ev)
        val processTouchEvent = processTouchEvent(ev)

        return superInterceptTouchEvent or processTouchEvent
    }

    // TODO animate 하다가 중간에 zoom / layoutSize 가 바뀌면 대응되도록
    fun animateZoomAndPan(zoom: Float, xPan: Float, yPan: Float, interpolator: Interpolator, duration: Long, endAction: (() -> Unit)? = null) {
        // The current state is written to the child first so the animation starts from it; the
        // fields then jump to the targets, so getCurScale reports the target zoom while the
        // animation runs.
        Log.d(TAG, "animate_zoom, xPan = $xPan, yPan = $yPan")

        // 현재 zoom/pan 값 적용
        applyScaleAndTranslation()

        // pan 값 변경
        prevDx = xPan
        prevDy = yPan
        dx = xPan
        dy = yPan

        // zoom 값 변경
        scale = zoom

        // animate zoom / pan 적용
        isAnimated = true

        // The update listener passes the child's in-progress scaleX to scaleAnimationUpdate each
        // frame, and the end action clears isAnimated so gestures work again.
        child()
            .animate()
            .scaleX(zoom)
            .setUpdateListener {
                scaleAnimationUpdate?.let { f ->
                    f(child().scaleX)
                }
            }
            .scaleY(zoom)
            .translationX(xPan)
            .translationY(yPan)
            .setInterpolator(interpolator)
            .setDuration(duration)
            .withEndAction {
                isAnimated = false

                endAction?.let { it() }
            }
    }

    override fun onScale(detector: MultiTouchGestureDetector) {
        // 2차 식 x*x + y*y = C 형태로 스케일이 조절되도록 보정, 현재는 필요 없다. 실제 사용하는 화면에서 testing 하면서 필요시 적용
        val prevScale = scale
        // The detector's factor is applied and clamped to [1, 20], and rate is the change actually
        // kept: scale 18 times 1.5 gives 27, clamped to 20, so rate is about 1.11.
        scale *= detector.scale
        scale = max(MIN_ZOOM, min(scale, MAX_ZOOM))
        val rate = scale / prevScale

        val focusX = detector.focusX
        val focusY = detector.focusY

        Log.d(TAG, "onScale, focusX/focusY = $focusX/$focusY")

        // focus 를 유지하도록 offset 조절
        val f = rate - 1
        dx += (dx - focusX) * f + xOffset * f
        dy += (dy - focusY) * f + yOffset * f
        applyScaleAndTranslation()
    }

    override fun onMove(detector: MultiTouchGestureDetector) {
        dx += detector.moveX
        dy += detector.moveY

        // 확대된 child 가 화면 밖으로 벗어나지 않도록 이동 범위 제한
        val maxDx = child().width * (scale - 1)
        val minDx = -maxDx
        val maxDy = child().height * (scale - 1)
        val minDy = -maxDy

        dx = max(dx, minDx)
        dx = min(dx, 0F)

        dy = max(dy, minDy)

        dy = min(dy, 0F)

        applyScaleAndTranslation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Restores what onDetachedFromWindow removed when the view is attached again.
        if (clickDetector == null) {
            clickDetector = GestureDetector(context, ClickGestureDetector())

            setOnTouchListener{ _, motionEvent ->
                processTouchEvent(motionEvent)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        setOnTouchListener(null)

        clickDetector = null
    }

    private fun processTouchEvent(motionEvent: MotionEvent?): Boolean {
        if (motionEvent == null)
            return false

        // Taps are still detected while zoom is disabled or an animation runs, so clickListener
        // keeps firing.
        clickDetector?.onTouchEvent(motionEvent)

        if (!isZoomEnabled)
            return false

        // animate 중이면 무시
        if (isAnimated)
            // Returning true consumes the event, so the multi-touch detector does not see it
            // during the animation.
            return true

        return multiTouchGestureDetector?.onTouchEvent(motionEvent) ?: false
    }

    inner class ClickGestureDetector: GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Coordinates are in this layout's space, so a caller must undo scale and dx/dy to
            // find the point on the zoomed child.
            clickListener?.let { it(e.x, e.y) }
            return true
        }
    }

    override fun onBegin(detector: MultiTouchGestureDetector): Boolean {
        return true
    }

    override fun onEnd(detector: MultiTouchGestureDetector) {
    }

    override fun onRotate(detector: MultiTouchGestureDetector) {
    }

    // Private Methods

    private fun applyScaleAndTranslation() {
        child().apply {
            scaleX = scale
            scaleY = scale

            // The top-left pivot is what the translation formulas in onScale and onMove assume.
            pivotX = 0F
            pivotY = 0F

            translationX = dx
            translationY = dy
        }

        // This fires after each gesture step and once at the start of animateZoomAndPan, not on
        // animation frames.
        layoutMovedOrZoomed?.run {
            this()
        }
    }

    // Requires a child at index 0; any other children are never transformed.
    private fun child(): View = getChildAt(0)

    // Public Methods

    fun getCurScale(): Float {
        return scale
    }

    // Constructors

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }
}
