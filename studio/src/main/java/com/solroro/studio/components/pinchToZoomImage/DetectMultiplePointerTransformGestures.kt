/*
 * Runs one loop per gesture that reports zoom, rotation and pan only while the pressed pointer
 * count equals pointerCount.value. Changes add up until they pass the touch slop. After that, each
 * nonzero change goes to onGesture and the moved pointers are consumed. onGestureEnd fires only if
 * some change was reported.
 */
package com.solroro.studio.components.pinchToZoomImage

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.PI
import kotlin.math.abs

/**
 * Like detectTransformGestures, but a gesture only moves while exactly [pointerCount] pointers are
 * down; [onGestureEnd] is called when the pointers of a gesture that moved are all up.
 */
suspend fun PointerInputScope.detectMultiplePointerTransformGestures(
    pointerCount: State<Int>,
    onGesture: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onGestureEnd: () -> Unit = {},
) {
    awaitEachGesture {
        var zoom = 1f
        var rotation = 0f
        var pan = Offset.Zero
        var pastTouchSlop = false
        var transformed = false
        val touchSlop = viewConfiguration.touchSlop
        // requireUnconsumed = false lets a gesture start even if another handler consumed the
        // first down.
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            val canceled = event.changes.any { it.isConsumed }
            // Events with another pressed count are skipped without ending the loop, so lifting
            // one of two fingers pauses the transform.
            if (!canceled && event.changes.count { it.pressed } == pointerCount.value) {
                val zoomChange = event.calculateZoom()
                val rotationChange = event.calculateRotation()
                val panChange = event.calculatePan()
                if (!pastTouchSlop) {
                    zoom *= zoomChange
                    rotation += rotationChange
                    pan += panChange
                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                    // Zoom and rotation become pixel distances at the centroid radius. With a
                    // centroid size of 100 px, a zoom of 1.1 gives 10 px, and 5.73 degrees gives
                    // about 10 px.
                    pastTouchSlop = abs(1 - zoom) * centroidSize > touchSlop ||
                        abs(rotation * PI.toFloat() * centroidSize / 180f) > touchSlop ||
                        pan.getDistance() > touchSlop
                }
                if (pastTouchSlop) {
                    if (zoomChange != 1f || rotationChange != 0f || panChange != Offset.Zero) {
                        transformed = true
                        onGesture(event.calculateCentroid(useCurrent = false), panChange, zoomChange, rotationChange)
                    }
                    // Consuming only after the slop leaves small movements to other handlers.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            }
        } while (!canceled && event.changes.any { it.pressed })
        if (transformed) onGestureEnd()
    }
}
