/*
 * Turns a stream of MotionEvents into per-event deltas for a listener. Down, pointer-down and
 * pointer-up events only take a new baseline through readPointers, which also zeroes the deltas.
 * Each move event compares a fresh reading with that baseline and calls onMove, onScale or
 * onRotate only when that value changed. isInProgress is set from onBegin on the first down and
 * gates both the move handling and the single onEnd.
 */
package com.solroro.studio.components.cameraView

import android.content.Context
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Reads move, pinch-scale and two-finger rotation from touch events, each as the change since the
 * previous event: [moveX]/[moveY] in pixels, [scale] as a factor, [rotation] in degrees, with the
 * pointers' centre in [focusX]/[focusY].
 */
class MultiTouchGestureDetector(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val listener: OnMultiTouchGestureListener
) {
    /**
     * onBegin's result decides whether the rest of the gesture is reported; the detector's public
     * fields hold the current deltas while each callback runs.
     */
    interface OnMultiTouchGestureListener {
        fun onBegin(detector: MultiTouchGestureDetector): Boolean
        fun onEnd(detector: MultiTouchGestureDetector)
        fun onScale(detector: MultiTouchGestureDetector)
        fun onMove(detector: MultiTouchGestureDetector)
        fun onRotate(detector: MultiTouchGestureDetector)
    }

    open class SimpleOnMultiTouchGestureListener : OnMultiTouchGestureListener {
        override fun onBegin(detector: MultiTouchGestureDetector): Boolean = true
        override fun onEnd(detector: MultiTouchGestureDetector) {}
        override fun onScale(detector: MultiTouchGestureDetector) {}
        override fun onMove(detector: MultiTouchGestureDetector) {}
        override fun onRotate(detector: MultiTouchGestureDetector) {}
    }

    var scale = 1f
        private set
    var rotation = 0f
        private set
    var moveX = 0f
        private set
    var moveY = 0f
        private set
    var focusX = 0f
        private set
    var focusY = 0f
        private set
    var isInProgress = false
        private set

    /**
     * Span and angle of the first two kept pointers at the last reading; a span of 0 means fewer
     * than two pointers, which makes the next scale 1.
     */
    private var prevSpan = 0f
    private var prevAngle = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isInProgress = listener.onBegin(this)
                readPointers(event, -1)
            }
            // The pointer set changes: start measuring again so the centre does not jump.
            MotionEvent.ACTION_POINTER_DOWN -> readPointers(event, -1)
            // The lifting pointer is skipped so the new baseline comes only from the pointers that
            // stay down.
            MotionEvent.ACTION_POINTER_UP -> readPointers(event, event.actionIndex)
            MotionEvent.ACTION_MOVE -> if (isInProgress) {
                val lastX = focusX
                val lastY = focusY
                val lastSpan = prevSpan
                val lastAngle = prevAngle
                readPointers(event, -1)
                moveX = focusX - lastX
                moveY = focusY - lastY
                if (moveX != 0f || moveY != 0f) listener.onMove(this)
                if (event.pointerCount >= 2) {
                    // Ratio of the spreads, for example 100px growing to 120px gives a scale of
                    // 1.2.
                    scale = if (lastSpan > 0f) prevSpan / lastSpan else 1f
                    if (scale != 1f) listener.onScale(this)
                    // Wraps the angle change into -180..180, so going from 170 to -170 degrees
                    // reads +20 rather than -340.
                    rotation = (prevAngle - lastAngle).let { if (it > 180f) it - 360f else if (it < -180f) it + 360f else it }
                    if (rotation != 0f) listener.onRotate(this)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isInProgress) {
                isInProgress = false
                listener.onEnd(this)
            }
        }
        // Every event is reported as consumed, whatever the gesture state.
        return true
    }

    // Centre, spread and angle of the pointers that stay down (skipping the one going up).
    private fun readPointers(event: MotionEvent, skipIndex: Int) {
        val indices = (0 until event.pointerCount).filter { it != skipIndex }
        // If every pointer is skipped, focus, span and deltas keep their previous values.
        if (indices.isEmpty()) return
        focusX = indices.map { event.getX(it) }.average().toFloat()
        focusY = indices.map { event.getY(it) }.average().toFloat()
        // Only the first two kept pointers set span and angle; any further finger affects only the
        // focus.
        if (indices.size >= 2) {
            val dx = event.getX(indices[1]) - event.getX(indices[0])
            val dy = event.getY(indices[1]) - event.getY(indices[0])
            prevSpan = hypot(dx, dy)
            prevAngle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
        } else {
            // prevAngle is left as it was; the zero span alone marks the missing second pointer.
            prevSpan = 0f
        }
        scale = 1f
        rotation = 0f
        moveX = 0f
        moveY = 0f
    }
}
