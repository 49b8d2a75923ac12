/*
 * Shows a zoomed copy of some content in a square over a dimmed backdrop, and hands the caller a
 * PinchToZoomController whose callbacks drive it. The start callback stores the content, a start
 * offset and three Animatables in state and makes the overlay visible. The graphicsLayer reads
 * those Animatables every frame, so whoever animates them moves and scales the copy. The
 * before-cancel callback fades the backdrop out, and the end callback removes the overlay from
 * composition.
 */
package com.solroro.studio.components.pinchToZoomImage

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import com.solroro.studio.ui.AppColor
import kotlinx.coroutines.launch

/**
 * 확대 중인 콘텐츠를 정사각형 영역에 그려 주는 확대 오버레이 View.
 *
 * 반환되는 [PinchToZoomController]에는 다음 콜백이 담깁니다:
 * - 확대 시작: 콘텐츠와 애니메이션 값을 받아 오버레이를 표시하고 [onZoomIn] 호출
 * - 확대 종료: 오버레이를 숨기고 [onZoomOut] 호출
 * - 복귀 애니메이션 전: 배경 overlay 페이드아웃
 *
 * @param topOffset 화면 최상단부터 그리드 컨테이너 시작까지 픽셀 오프셋.
 *                  offsetYAnim과 시작 오프셋의 y를 합산한 값에서 차감해 translationY를 계산.
 */
@Composable
fun pinchToZoomOverlayView(
    topOffset: Float,
    modifier: Modifier,
    shape: Shape = RectangleShape,
    offsetX: Float = 0f,
    scale: Float = 1f,
    onZoomIn: (() -> Unit)? = null,
    onZoomOut: (() -> Unit)? = null,
): PinchToZoomController {
    val scope = rememberCoroutineScope()
    // The Animatables sit inside MutableState so that swapping in the gesture's own instances
    // recomposes, and graphicsLayer then reads the new ones. Values 0, 0 and 1 apply only until
    // onStart replaces them.
    val offsetXAnim = remember { mutableStateOf(Animatable(0f)) }
    val offsetYAnim = remember { mutableStateOf(Animatable(0f)) }
    val scaleAnim = remember { mutableStateOf(Animatable(1f)) }
    val visible = remember { mutableStateOf(false) }
    val contentState = remember { mutableStateOf<(@Composable PinchToZoomContentBoxScope.() -> Unit)?>(null) }
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    // Starts at 0 so that the first appearance fades the backdrop in from fully transparent.
    val overlayAlpha = remember { Animatable(0f) }

    // Keyed on onZoomIn so a new callback rebuilds the lambda. The other captured holders are
    // remembered and stay the same across recompositions.
    val onStart = remember<(
        @Composable PinchToZoomContentBoxScope.() -> Unit,
        Offset,
        Animatable<Float, AnimationVector1D>,
        Animatable<Float, AnimationVector1D>,
        Animatable<Float, AnimationVector1D>,
    ) -> Unit>(onZoomIn) {
        { content: @Composable PinchToZoomContentBoxScope.() -> Unit,
          offset: Offset,
          ax: Animatable<Float, AnimationVector1D>,
          ay: Animatable<Float, AnimationVector1D>,
          scale: Animatable<Float, AnimationVector1D> ->
            offsetXAnim.value = ax
            offsetYAnim.value = ay
            scaleAnim.value = scale
            contentState.value = content
            offsetState.value = offset
            visible.value = true
            onZoomIn?.invoke()
        }
    }

    // Setting visible to false drops the whole Box from composition. overlayAlpha is not reset
    // here.
    val onEnd = remember<() -> Unit>(onZoomOut) {
        {
            visible.value = false
            onZoomOut?.invoke()
        }
    }
    // Runs in the composition's scope, so the 300 ms fade to 0 proceeds independently of the
    // caller's coroutine.
    val onBeforeZoomCancel = remember<() -> Unit>(scope, overlayAlpha) {
        { scope.launch { overlayAlpha.animateTo(0f, tween(300)) } }
    }

    // Rebuilt on each recomposition, but it always wraps the remembered lambdas.
    val controller = PinchToZoomController(onStart, onEnd, onBeforeZoomCancel)

    // Re-runs whenever visible flips. Only the true case animates, fading to alpha 0.5 over 300
    // ms.
    LaunchedEffect(visible.value) {
        if (visible.value) overlayAlpha.animateTo(0.5f, tween(300))
    }

    if (visible.value) {
        Box(modifier = modifier) {
            // 반투명 배경 overlay
            Box(
                modifier = Modifier
                    .graphicsLayer { scaleY = 1.5f }
                    .alpha(overlayAlpha.value)
                    .background(AppColor.contrastForeground1)
                    .fillMaxSize()
            )
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        // The gesture scale and the scale parameter multiply. For example, an
                        // Animatable at 2 with scale 0.5 renders at 1. With a top-left origin,
                        // growth extends right and down.
                        scaleX = scaleAnim.value.value * scale
                        scaleY = scaleAnim.value.value * scale
                        translationX = offsetXAnim.value.value + offsetX
                        // Only the y of the stored offset is used. For example, offset y 400 plus
                        // animation 30 minus topOffset 100 gives translationY 330 px.
                        translationY = offsetYAnim.value.value + offsetState.value.y - topOffset
                        transformOrigin = TransformOrigin(0f, 0f)
                        this.shape = shape
                        clip = true
                    }
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(Color.White)

            ) {
                // When no content is stored, the square stays an empty white box.
                contentState.value?.invoke(PinchToZoomContentBoxScopeImpl(true))
            }
        }
    }

    return controller
}
