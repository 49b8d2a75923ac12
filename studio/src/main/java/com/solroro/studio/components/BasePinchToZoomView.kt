/*
 * Wraps any composable content in a box that scales and moves it with pinch and pan gestures.
 * Scale and offsets are Animatable values that feed a graphicsLayer with a top-left transform
 * origin, and the gesture callbacks update them. Two pointers are required while unzoomed and one
 * once zoomed in. onZoomStart fires on the first gesture event, and onZoomCancel receives the
 * scale when the gesture ends.
 */
package com.solroro.studio.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import com.solroro.studio.components.pinchToZoomImage.detectMultiplePointerTransformGestures
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
fun BasePinchToZoomView(
    modifier: Modifier = Modifier,
    onZoomStart: (() -> Unit)? = null,
    onZoomCancel: ((zoomValue: Float) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Ensures onZoomStart fires once per gesture; onGestureEnd resets it.
    var zoomStarted by remember { mutableStateOf(false) }
    val imageOffsetX = remember { Animatable(0f) }
    val imageOffsetY = remember { Animatable(0f) }
    val imageScale = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    // The pointerInput(Unit) block never restarts, so rememberUpdatedState lets it call the latest
    // callbacks.
    val currentOnZoomStart by rememberUpdatedState(onZoomStart)
    val currentOnZoomCancel by rememberUpdatedState(onZoomCancel)

    // Unzoomed content needs two pointers to start a gesture; once zoomed in, one pointer pans.
    val numberOfPointers =
        remember { derivedStateOf { if (imageScale.value == 1f) 2 else 1 } }

    Box(
        modifier = modifier
        .graphicsLayer(
            scaleX = imageScale.value,
            scaleY = imageScale.value,
            translationX = imageOffsetX.value,
            translationY = imageOffsetY.value,
            transformOrigin = TransformOrigin(0f, 0f)
        )
        .pointerInput(Unit) {
            detectMultiplePointerTransformGestures(
                pointerCount = numberOfPointers,
                onGesture = { centroid: Offset, pan: Offset, zoom: Float, _: Float ->
                    if (!zoomStarted) { currentOnZoomStart?.invoke() }
                    zoomStarted = true
                    val oldScale = imageScale.value
                    scope.launch {
                        // Zoom factors within 0.006 of 1 are ignored as jitter, and the scale is
                        // clamped to 1..5: scale 4.8 with zoom 1.1 gives 5.28, stored as 5.
                        if (abs(zoom - 1) > 0.006f) {
                            imageScale.snapTo(
                                min(max(imageScale.value * zoom, 1f), 5f)
                            )
                        }

                        // Because the origin is top-left, subtracting centroid times the scale
                        // change keeps the point under the fingers fixed: oldScale 1, new scale 2
                        // and centroid.x 100 move the offset by -100.
                        imageOffsetX.snapTo(
                            imageOffsetX.value + (pan.x * (imageScale.value) + centroid.x * (oldScale - imageScale.value))
                        )
                        imageOffsetY.snapTo(
                            imageOffsetY.value + (pan.y * (imageScale.value) + centroid.y * (oldScale - imageScale.value))
                        )
                    }
                },
                onGestureEnd = {
                    zoomStarted = false
                    if (imageScale.value == 1f) {
                        // At scale 1 the offsets animate back to zero in separate coroutines, so
                        // both axes move together.
                        scope.launch { imageOffsetX.animateTo(0f) }
                        scope.launch { imageOffsetY.animateTo(0f) }
                    }
                    currentOnZoomCancel?.invoke(imageScale.value)
                }
            )
        }
    ) {
        content()
    }
}
