/*
 * Tracks pinch zoom and drag as remembered state, clamps both, and hands the current values to
 * content through a scope object; the Box only clips and never transforms content, so content must
 * apply scale and offsets itself.
 */
package com.solroro.studio.utils.compose

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/**
 * 핀치 줌(pinch zoom)과 드래그를 지원하는 Composable입니다.
 * content 람다는 ZoomableBoxScope를 receiver로 받아 scale, offsetX, offsetY를 제공합니다.
 *
 * @param modifier Modifier
 * @param maxScale 최대 확대 배율 (기본 5.0)
 * @param content 자식 Composable
 */
@Composable
fun ZoomableBox(
    modifier: Modifier = Modifier,
    maxScale: Float = 5f,
    content: @Composable ZoomableBoxScope.() -> Unit
) {
    // Lower bound for scale, so zooming out stops at original size.
    val minScale = remember { 1f }
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Measured size sets the pan limits; before the first layout it is zero, so offsets clamp to
    // 0.
    var size by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = modifier
            .clip(RectangleShape)
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = max(minScale, min(scale * zoom, maxScale))

                    // Half the extra width gained by scaling: width 400 at scale 2 gives ox 200,
                    // so offsetX stays within -200..200; at scale 1 no panning is allowed.
                    val ox = size.width * (scale - 1) / 2
                    offsetX = max(-ox, min(ox, offsetX + pan.x))

                    val oy = size.height * (scale - 1) / 2
                    offsetY = max(-oy, min(oy, offsetY + pan.y))
                }
            }
    ) {
        // Reading the state here recomposes the Box on each gesture update, passing fresh values.
        ZoomableBoxScopeImpl(scale, offsetX, offsetY).content()
    }
}
