package com.solroro.studio.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.toPx
import kotlin.math.roundToInt

/**
 * A customizable seek bar with a thumb, track, and interactive dragging/tapping support.
 * Supports both horizontal and vertical orientations.
 *
 * @param modifier The modifier to be applied to the seek bar.
 * @param alpha The transparency level of the seek bar (0.0f to 1.0f). Interaction is only enabled while it is 1.0f.
 * @param position The current position of the seek bar (0.0f to 1.0f).
 * @param activeTrackColor The color of the full track line.
 * @param inactiveTrackColor The color of the track line drawn up to the current position.
 * @param trackHeight The height of the track.
 * @param onPositionChange Callback when the position changes due to user interaction.
 * @param orientation The orientation of the seek bar (Horizontal or Vertical).
 * @param thumbSize The size of the thumb.
 * @param activeScale The scale of the thumb while it is pressed or dragged.
 * @param thumb The composable to be used as the thumb.
 * @param onValueChangeFinished Callback when value change is finished (drag end or tap).
 * @param onDragStart Callback when the thumb is pressed.
 * @param onDragCancelled Callback when the thumb is released without having been dragged.
 * @param trackPadding The shadow elevation of the track.
 */
@Composable
fun SeekBar(
    modifier: Modifier,
    alpha: State<Float> = mutableFloatStateOf(1.0f),
    position: State<Float>,
    activeTrackColor: Color,
    inactiveTrackColor: Color,
    trackHeight: Dp,
    onPositionChange: (Float) -> Unit,
    orientation: SeekBarOrientation,
    thumbSize: Dp,
    activeScale: Float = 1f,
    thumb: @Composable () -> Unit,
    onValueChangeFinished: (() -> Unit)? = null,
    onDragStart: (() -> Unit)? = null,
    onDragCancelled: (() -> Unit)? = null,
    trackPadding: Dp = 0.dp,
) {
    val isFullAlpha = remember { derivedStateOf { alpha.value == 1.0f } }

    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState()
    val isDragging = remember { mutableStateOf(false) }
    val wasThumbPressed = remember { mutableStateOf(false) }

    // Keyed on the pressed flag, so this runs once per press and once per release. A release
    // counts as a cancel only when a press was seen before and no drag is active.
    LaunchedEffect(key1 = isPressed.value) {
        if (isPressed.value) {
            onDragStart?.invoke()
        } else {
            if (wasThumbPressed.value && !isDragging.value) {
                onDragCancelled?.invoke()
            }
        }

        // Written last, so the release branch above still reads whether the previous state was
        // pressed.
        wasThumbPressed.value = isPressed.value
    }

    // Stays 0 until BoxWithConstraints measures. Until then thumbX is -thumbOffset, and
    // xConstraint divides by zero, giving NaN or infinity.
    val maxPixels = remember { mutableFloatStateOf(0f) }
    val thumbSizeInPx = thumbSize.toPx()
    val thumbOffset = thumbSizeInPx / 2f
    val thumbXMin = -thumbOffset
    // The thumb's left or top edge runs from -thumbOffset to maxPixels - thumbOffset, so its
    // centre can reach both ends of the track.
    val thumbXMax = remember { derivedStateOf { maxPixels.floatValue - thumbOffset } }
    // Vertical is inverted so that position 1 puts the thumb at the top. With maxPixels 200, a
    // 20px thumb and position 0.25, horizontal gives 0.25*200-10 = 40 and vertical gives
    // 0.75*200-10 = 140.
    val thumbX = remember {
        derivedStateOf {
            val positionOffset = if (orientation == SeekBarOrientation.Horizontal) {
                position.value
            } else {
                1f - position.value
            }
            positionOffset * maxPixels.floatValue - thumbOffset
        }
    }

    // The thumb scales up while it is pressed or dragged and returns to 1 otherwise. The 250 ms
    // tween smooths both directions.
    val constrainedScale = if (isPressed.value || isDragging.value) {
        activeScale
    } else {
        1f
    }
    val scale = animateFloatAsState(
        targetValue = constrainedScale,
        animationSpec = tween(250),
    )

    // Maps a thumb edge coordinate back to a 0..1 fraction after clamping it to the track. With
    // maxPixels 200, a thumb offset of 10 and x = 40, horizontal gives 50/200 = 0.25 and vertical
    // gives 0.75.
    val xConstraint: (Float) -> Unit = {
        val x = when {
            // thumbXMin is a plain value, but thumbXMax is read from state at call time, so a
            // resize takes effect without rebuilding this lambda.
            it < thumbXMin -> {
                thumbXMin
            }

            it > thumbXMax.value -> {
                thumbXMax.value
            }

            else -> {
                it
            }
        }
        onPositionChange(
            if (orientation == SeekBarOrientation.Vertical) {
                (1f - (x + thumbOffset) / maxPixels.floatValue)
            } else {
                (x + thumbOffset) / maxPixels.floatValue
            },
        )
    }
    // The alpha modifier fades the whole bar, but input is blocked only by the isFullAlpha checks
    // in each handler. Any alpha below 1, even 0.99, disables taps and drags.
    BoxWithConstraints(
        modifier = Modifier
            .alpha(alpha.value)
            .then(
                modifier.pointerInput(Unit) {
                    // The tap coordinate is the wanted thumb centre. Half the thumb size is
                    // subtracted to turn it into the edge coordinate that xConstraint expects.
                    detectTapGestures(onTap = {
                        if (isFullAlpha.value.not()) return@detectTapGestures
                        val so =
                            if (orientation == SeekBarOrientation.Horizontal) it.x else it.y
                        xConstraint(so - thumbSize.toPx() / 2f)
                        onValueChangeFinished?.invoke()
                    })
                },
            ),
    ) {
        // Written during composition from the measured constraints. Only the axis that matches the
        // orientation sets the track length.
        maxPixels.floatValue = (if (orientation == SeekBarOrientation.Horizontal) maxWidth else maxHeight).toPx()

        ProgressTrack(
            modifier = Modifier
                .align(Alignment.Center)
                .run {
                    if (orientation == SeekBarOrientation.Horizontal) {
                        fillMaxWidth()
                    } else {
                        fillMaxHeight()
                    }
                },
            orientation = orientation,
            trackPadding = trackPadding,
            fraction = position.value,
            activeColor = activeTrackColor,
            inactiveColor = inactiveTrackColor,
            trackHeight = trackHeight,
        )
        // The thumb is positioned through a lambda offset, so position changes move it in the
        // layout phase without recomposing this Box.
        Box(
            modifier = Modifier
                .offset {
                    if (orientation == SeekBarOrientation.Horizontal) {
                        IntOffset(
                            x = thumbX.value.roundToInt(),
                            y = 0,
                        )
                    } else {
                        IntOffset(
                            x = 0,
                            y = thumbX.value.roundToInt(),
                        )
                    }
                }
                .size(thumbSize)
                .clickable(interactionSource = interactionSource, indication = null) {
                }
                .pointerInput(Unit) {
                    // The drag position is thumbX plus the delta, so it is always relative to the
                    // latest position rather than the drag start. Consuming the change keeps the
                    // outer tap detector from also acting on it.
                    detectDragGestures(
                        onDragStart = {
                            if (isFullAlpha.value.not()) return@detectDragGestures
                            isDragging.value = true
                        },
                        onDragEnd = {
                            if (isFullAlpha.value.not()) return@detectDragGestures
                            isDragging.value = false
                            onValueChangeFinished?.invoke()
                        },
                        onDragCancel = {
                            if (isFullAlpha.value.not()) return@detectDragGestures
                            isDragging.value = false
                        },
                        onDrag = { change, so ->
                            if (isFullAlpha.value.not()) return@detectDragGestures
                            change.consume()
                            xConstraint(
                                thumbX.value + if (orientation == SeekBarOrientation.Horizontal) {
                                    so.x
                                } else {
                                    so.y
                                },
                            )
                        },
                    )
                },
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .scale(scale.value),
                content = { thumb() },
            )
        }
    }
}

/**
 * A composable that displays a progress track as a full line with a second line drawn up to [fraction].
 * Supports both horizontal and vertical orientations.
 *
 * @param modifier The modifier to be applied to the track.
 * @param fraction The progress fraction (0.0f to 1.0f).
 * @param activeColor The color of the full track line.
 * @param inactiveColor The color of the track line drawn up to [fraction].
 * @param trackHeight The height of the track.
 * @param orientation The orientation of the track (Horizontal or Vertical).
 * @param trackPadding The shadow elevation of the track.
 */
@Composable
fun ProgressTrack(
    modifier: Modifier,
    fraction: Float,
    activeColor: Color = Color.White,
    inactiveColor: Color = Color.Black,

    trackHeight: Dp = 4.dp,
    orientation: SeekBarOrientation,
    trackPadding: Dp = 0.dp,
) {
    Canvas(
        modifier = modifier
            .run {
                if (orientation == SeekBarOrientation.Horizontal) {
                    height(trackHeight)
                } else {
                    width(trackHeight)
                }
            }
            .shadow(
                elevation = trackPadding,
                shape = RoundedCornerShape(trackHeight),
            ),
    ) {
        // Horizontal tracks run left to right along the vertical centre, and vertical tracks run
        // top to bottom along the horizontal centre.
        val start = if (orientation == SeekBarOrientation.Horizontal) {
            Offset(0f, center.y)
        } else {
            Offset(center.x, 0f)
        }
        val end = if (orientation == SeekBarOrientation.Horizontal) {
            Offset(size.width, center.y)
        } else {
            Offset(center.x, size.height)
        }

        // Round caps extend past the end points by half the stroke width, so the drawn track is
        // trackHeight longer than the canvas.
        drawLine(
            color = activeColor,
            start = start,
            end = end,
            strokeWidth = trackHeight.toPx(),
            cap = StrokeCap.Round,
            alpha = 1f,
        )

        // The second line runs from the position 0 end of the track to the point at [fraction] along the track.
        val progressEnd = if (orientation == SeekBarOrientation.Horizontal) {
            // For a vertical track, fraction is measured from the bottom, as the thumb maps
            // position 1 to the top. The filled part therefore grows upward as the thumb rises.
            Offset(start.x + (end.x - start.x) * fraction, center.y)
        } else {
            Offset(center.x, end.y - (end.y - start.y) * fraction)
        }
        // This matches start on the cross axis.
        val progressStart = if (orientation == SeekBarOrientation.Horizontal) {
            Offset(start.x, center.y)
        } else {
            Offset(center.x, end.y)
        }

        drawLine(
            color = inactiveColor,
            start = progressStart,
            end = progressEnd,
            strokeWidth = trackHeight.toPx(),
            cap = StrokeCap.Round,
            alpha = 1f,
        )
    }
}
