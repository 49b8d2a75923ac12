/*
 * Renders a tappable box whose content can place a tinted flash overlay: after a completed tap the
 * overlay jumps to full opacity, fades out, and only then is the action run. The press handler is
 * rebuilt whenever enabled, the animatable or the action changes. A shared detected flag drops
 * presses that arrive while an earlier one is still being handled.
 */
package com.solroro.studio.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import com.solroro.studio.ui.AppColor

@Composable
fun BaseTransitionButton(
    action: () -> Unit,
    shape: Shape,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    content: @Composable BaseTransitionButtonContentScope.() -> Unit
) {
    val overlayAlpha = remember { Animatable(0f) }
    val resolvedColor = if (color != Color.Unspecified) color else AppColor.contrastForeground1
    // The tint's own alpha is scaled by the animated value, so a 0.5-alpha color flashes at 0.5
    // and ends fully transparent; reading the value here recomposes on every animation frame.
    val overlayColor = resolvedColor.copy(alpha = resolvedColor.alpha * overlayAlpha.value)

    var detected by remember { mutableStateOf(false) }

    val handler: PointerInputEventHandler = remember(enabled, overlayAlpha, action) {
        PointerInputEventHandler {
            // When disabled, no tap detector is installed, so presses are ignored entirely.
            if (enabled) {
                detectTapGestures(onPress = {
                    // 처리 중인 입력이 있으면 새 입력은 무시
                    if (detected) return@detectTapGestures
                    detected = true
                    try {

                    val released = tryAwaitRelease()
                    // False means the press was cancelled rather than released, so neither the
                    // flash nor the action happens.
                    if (!released) {
                        detected = false
                        return@detectTapGestures
                    }

                    overlayAlpha.snapTo(1f)
                    overlayAlpha.animateTo(0f, tween(160))
                    // animateTo suspends until the fade ends, so the action runs about 160 ms
                    // after release.
                    action()

                    } finally {
                        // Resetting here also covers a cancelled animation or a throwing action,
                        // so later presses are not blocked forever.
                        detected = false
                    }
                })
            }
        }
    }

    Box(
        modifier = modifier.pointerInput(enabled, handler),
        contentAlignment = Alignment.Center
    ) {
        val scope = object : BaseTransitionButtonContentScope, BoxScope by this {
            @Composable
            override fun Overlay(modifier: Modifier) {
                Box(
                    modifier
                        .background(overlayColor, shape)
                )
            }
        }
        scope.content()
    }
}
