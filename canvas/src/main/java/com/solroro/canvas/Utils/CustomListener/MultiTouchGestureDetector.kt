/*
 * Turns touch events into one gesture of moving, scaling and rotating: onBegin when a finger goes
 * down (the gesture runs only if it returns true), then on every move onMove with the focus
 * point's shift, and with two or more fingers onScale (span ratio) and onRotate (angle change, in
 * degrees); onEnd when the last finger lifts. The focus is the mean of the pointers.
 */
package com.solroro.canvas.Utils.CustomListener

import android.content.Context
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot

class MultiTouchGestureDetector(context: Context, private val listener: OnMultiTouchGestureListener) {

    interface OnMultiTouchGestureListener {
        fun onBegin(detector: MultiTouchGestureDetector): Boolean
        fun onMove(detector: MultiTouchGestureDetector)
        fun onRotate(detector: MultiTouchGestureDetector)
        fun onScale(detector: MultiTouchGestureDetector)
        fun onEnd(detector: MultiTouchGestureDetector)
    }

    open class SimpleOnMultiTouchGestureListener : OnMultiTouchGestureListener {
        override fun onBegin(detector: MultiTouchGestureDetector): Boolean = true
        override fun onMove(detector: MultiTouchGestureDetector) {}
        override fun onRotate(detector: MultiTouchGestureDetector) {}
        override fun onScale(detector: MultiTouchGestureDetector) {}
        override fun onEnd(detector: MultiTouchGestureDetector) {}
    }

    var focusX = 0f
        private set
    var focusY = 0f
        private set
    var moveX = 0f
        private set
    var moveY = 0f
        private set
    /** Change of the angle between the first two pointers since the last event, in degrees. */
    var rotation = 0f
        private set
    /** Ratio of the first two pointers' distance to the one at the last event. */
    var scale = 1f
        private set
    var isInProgress = false
        private set

    private var prevSpan = 0f
    private var prevAngle = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                updateFocus(event, -1)
                resetTwoFinger(event, -1)
                if (listener.onBegin(this)) isInProgress = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                updateFocus(event, event.actionIndex)
                resetTwoFinger(event, event.actionIndex)
            }
            MotionEvent.ACTION_MOVE -> if (isInProgress) {
                val oldX = focusX
                val oldY = focusY
                updateFocus(event, -1)
                moveX = focusX - oldX
                moveY = focusY - oldY
                listener.onMove(this)
                if (event.pointerCount >= 2) {
                    val span = span(event, 0, 1)
                    val angle = angle(event, 0, 1)
                    scale = if (prevSpan > 0f) span / prevSpan else 1f
                    rotation = ((angle - prevAngle + 540f) % 360f) - 180f
                    prevSpan = span
                    prevAngle = angle
                    listener.onScale(this)
                    listener.onRotate(this)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                updateFocus(event, -1)
                if (isInProgress) listener.onEnd(this)
                isInProgress = false
            }
        }
        return true
    }

    /** Focus over the pointers, leaving out the one at index skip (one lifting). */
    private fun updateFocus(event: MotionEvent, skip: Int) {
        var sx = 0f
        var sy = 0f
        var n = 0
        for (i in 0 until event.pointerCount) {
            if (i == skip) continue
            sx += event.getX(i)
            sy += event.getY(i)
            n++
        }
        if (n > 0) {
            focusX = sx / n
            focusY = sy / n
        }
    }

    private fun resetTwoFinger(event: MotionEvent, skip: Int) {
        val idx = (0 until event.pointerCount).filter { it != skip }
        if (idx.size >= 2) {
            prevSpan = span(event, idx[0], idx[1])
            prevAngle = angle(event, idx[0], idx[1])
        }
        moveX = 0f
        moveY = 0f
        scale = 1f
        rotation = 0f
    }

    private fun span(e: MotionEvent, a: Int, b: Int) = hypot(e.getX(b) - e.getX(a), e.getY(b) - e.getY(a))

    private fun angle(e: MotionEvent, a: Int, b: Int) =
        Math.toDegrees(atan2((e.getY(b) - e.getY(a)).toDouble(), (e.getX(b) - e.getX(a)).toDouble())).toFloat()
}
