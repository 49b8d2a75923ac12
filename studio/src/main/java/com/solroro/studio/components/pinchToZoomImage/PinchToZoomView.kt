package com.solroro.studio.components.pinchToZoomImage

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.solroro.studio.utils.compose.constantStateOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Shows [content] in place; a two-finger pinch hands it to the overlay of [controller] (see
 * pinchToZoomOverlayView), drives the overlay's offset and scale, and animates it back on release.
 */
@Composable
fun PinchToZoomView(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    controller: PinchToZoomController,
    content: @Composable PinchToZoomContentBoxScope.() -> Unit
) {
    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }
    val scale = remember { Animatable(1f) }
    var position by remember { mutableStateOf(Offset.Zero) }
    var zooming by remember { mutableStateOf(false) }

    Box(
        // While the overlay draws the zoomed copy, the original is hidden in place.
        modifier = modifier
            .alpha(if (zooming) 0f else 1f)
            .onGloballyPositioned { position = it.positionInRoot() }
            .pointerInput(enabled, controller) {
                if (!enabled) return@pointerInput
                detectMultiplePointerTransformGestures(
                    pointerCount = constantStateOf(2),
                    onGesture = { centroid, pan, zoom, _ ->
                        if (!zooming) {
                            zooming = true
                            controller.onZoomStart(content, position, offsetX, offsetY, scale)
                        }
                        scope.launch {
                            // Scaling is about the top-left corner: keep the point under the
                            // centroid where it is, then add the pan.
                            val oldScale = scale.value
                            scale.snapTo(max(oldScale * zoom, 1f))
                            val k = scale.value / oldScale
                            offsetX.snapTo(centroid.x + pan.x - k * (centroid.x - offsetX.value))
                            offsetY.snapTo(centroid.y + pan.y - k * (centroid.y - offsetY.value))
                        }
                    },
                    onGestureEnd = {
                        controller.beforeZoomCancel()
                        scope.launch {
                            launch { offsetX.animateTo(0f) }
                            launch { offsetY.animateTo(0f) }
                            scale.animateTo(1f)
                        }.invokeOnCompletion { cause ->
                            // A new pinch took over the animation; the overlay stays in use.
                            if (cause != null && scope.isActive) return@invokeOnCompletion
                            zooming = false
                            controller.onZoomCancel()
                        }
                    }
                )
            }
    ) {
        PinchToZoomContentBoxScopeImpl(false).content()
    }
}
