/*
 * Renders a bottom-anchored dialog over a dimmed backdrop, driven by the flags in DialogBoxState.
 * uiState.visible is the request, and a LaunchedEffect turns it into containerVisible, which
 * slides the body in, but only after any open soft keyboard has been dismissed. The body can be
 * dragged down. The animated offset and a plain float copy of it move the body and feed the
 * backdrop's alpha. Releasing past 20dp, tapping the backdrop or pressing back calls
 * uiState.hide(), while shorter drags spring back to rest.
 */
package com.solroro.studio.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun DialogBoxView(
    uiState: DialogBoxState
) {
    val scope = rememberCoroutineScope()
    // Measured body height in pixels, written by onSizeChanged; it scales the dim fade and marks
    // the fully slid-out position.
    val boxBodyHeight = remember { mutableIntStateOf(0) }
    val boxBodyOffsetY = remember { Animatable(boxBodyHeight.intValue.toFloat()) }
    // Reruns on every offset change; once the body sits exactly its own height down it is off
    // screen, so the container is dropped. Both values start at 0, so the check also holds on the
    // first composition.
    LaunchedEffect(boxBodyOffsetY.value) {
        val slideOutFinished = boxBodyOffsetY.value == boxBodyHeight.intValue.toFloat()
        if (slideOutFinished) {
            uiState.containerVisible.value = false
        }
    }
    // Copy of the offset that the drag callbacks update synchronously; dimAlpha reads this instead
    // of the Animatable.
    val boxBodyOffsetForBackgroundAlpha = remember {
        mutableFloatStateOf(boxBodyHeight.intValue.toFloat())
    }
    val dimAlpha = remember {
        // Example: height 400, offset 100 and overlayAlpha 0.5 give (1 - 0.25) * 0.5 = 0.375; at
        // rest, offset 0 gives the full overlayAlpha.
        derivedStateOf { (1 - (boxBodyOffsetForBackgroundAlpha.value / boxBodyHeight.intValue)) * uiState.overlayAlpha }
    }
    val controller = LocalSoftwareKeyboardController.current
    // Read during composition, so opening or closing the keyboard recomposes and restarts the
    // effect below.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val easing = CubicBezierEasing(.02f, .0f, .47f, 1f)
    val spec = tween<IntOffset>(durationMillis = 300, easing = easing)

    // The body is never shown while the keyboard is up: the keyboard is hidden first, its inset
    // falls to 0, keyboardVisible flips and this effect reruns into the last branch.
    LaunchedEffect(uiState.visible.value, keyboardVisible) {
        when {
            keyboardVisible && uiState.visible.value -> {
                controller?.hide()
            }

            !uiState.visible.value -> {
                uiState.containerVisible.value = false
            }

            else -> {
                // Clears any offset left from a previous drag so the body enters at rest and the
                // dim starts at full strength.
                boxBodyOffsetY.snapTo(0f)
                uiState.containerVisible.value = true
                boxBodyOffsetForBackgroundAlpha.value = 0f
            }
        }
    }

    // imePadding keeps the bottom-aligned body above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
    ) {
        // background
        androidx.compose.animation.AnimatedVisibility(
            visible = uiState.visible.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (uiState.showDimming.value) dimAlpha.value else 0f)
                    .background(Color.Black)
                    .noRippleClickable { uiState.hide() }
            )
        }

        // body
        AnimatedVisibility(
            visible = uiState.containerVisible.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .wrapContentHeight()
                .statusBarsPadding()
                .padding(top = uiState.topPadding.value),
            enter = slideInVertically(spec) { it },
            exit = slideOutVertically { it }
        ) {
            // The offset lambda reads the Animatable in the layout phase, so dragging moves the
            // body without recomposing its content.
            Box(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            0,
                            boxBodyOffsetY.value.roundToInt()
                        )
                    }
                    .clip(RoundedCornerShape(topStart = uiState.cornerRadius, topEnd = uiState.cornerRadius))
                    .background(uiState.backgroundColor)
                    .onSizeChanged { size ->
                        boxBodyHeight.intValue = size.height
                    }
                    .pointerInput(Unit) {
                        // Keyed on Unit, so this detector keeps running for as long as the body is
                        // shown instead of restarting on recomposition.
                        detectDragGestures(
                            onDragStart = {
                                boxBodyOffsetForBackgroundAlpha.value = boxBodyOffsetY.value
                            },
                            onDragEnd = {
                                if (uiState.blockCancelAction.value) {
                                    // With blockCancelAction set, a release neither dismisses nor
                                    // springs back.
                                    return@detectDragGestures
                                }
                                val dpOffset = boxBodyOffsetY.value.toDp()
                                if (dpOffset > 20.dp) {
                                    // The threshold is in dp so it does not depend on density: at
                                    // density 2.5, 60px is 24dp and dismisses, while 40px is 16dp
                                    // and springs back.
                                    uiState.hide()
                                } else {
                                    scope.launch {
                                        boxBodyOffsetY.animateTo(0f)
                                        // The copy is reset only after the animation ends, so the
                                        // dim returns to full together with the body.
                                        boxBodyOffsetForBackgroundAlpha.value = 0f
                                    }
                                }
                            },
                            onDrag = { change, distance ->
                                if (uiState.blockCancelAction.value) {
                                    // Blocked drags are not consumed and leave the body where it
                                    // is.
                                    return@detectDragGestures
                                }
                                change.consume()
                                var newOffset = boxBodyOffsetForBackgroundAlpha.value + distance.y
                                if (newOffset < 0f) {
                                    // Clamps at rest so an upward drag cannot lift the body: a
                                    // copy of 30 plus a dy of -50 gives -20, stored as 0.
                                    newOffset = 0f
                                }
                                boxBodyOffsetForBackgroundAlpha.value = newOffset
                                scope.launch {
                                    // snapTo suspends, so each drag step launches it; the copy
                                    // above already holds the value the next step builds on.
                                    boxBodyOffsetY.snapTo(newOffset)
                                }
                            },
                        )
                    }
            ) {
                // Content slot; nothing is drawn inside the body when it is null.
                uiState.content.value?.invoke()
            }
        }
    }
    // Back closes only an open, cancellable dialog; otherwise this handler is disabled and the
    // press goes elsewhere.
    BackHandler(enabled = uiState.visible.value && !uiState.blockCancelAction.value) {
        uiState.hide()
    }

}
