/*
 * Shows a crop editor in which an image, laid out to exactly the frame size, is panned and zoomed
 * with one-pointer gestures beneath a dimmed overlay cut out as a circle or a gridded rectangle.
 * ImageCropperView takes its state from getImageCropperUIState, works out the frame size from the
 * available width and the aspect ratio, and calls the state listener's init once that width is
 * non-zero. The controller's lambdas let the caller start a crop through the listener's
 * onCropClick, or snap the transform back to identity. Scale and offsets live in animatable state
 * values. When a gesture ends, the offsets are animated back so the scaled image covers the frame.
 */
package com.solroro.studio.components.imageCropperView

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.solroro.studio.components.pinchToZoomImage.detectMultiplePointerTransformGestures
import com.solroro.studio.screens.crop.CropShape
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.toDp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
fun ImageCropperView(
    sourceUri: Uri,
    outputUri: Uri,
    controller: ImageCropperViewController,
    onCropResult: (Uri) -> Unit,
    onImageLoaded: () -> Unit,
    framePadding: Dp,
    aspectRatio: Float,
    shape: CropShape = CropShape.Rectangle,
    modifier: Modifier = Modifier,
) {
    // The padding is written back to state on every recomposition, converted to pixels with the
    // current density.
    val state = getImageCropperUIState().apply {
        this.framePadding = framePadding.toPx()
        this.aspectRatio = aspectRatio
    }

    // Keyed on the bitmap, so this fires only when a new bitmap object appears, and the callback
    // runs only if that bitmap is non-null.
    LaunchedEffect(state.imageBitmap) {
        if (state.imageBitmap != null) {
            onImageLoaded()
        }
    }

    val scope = rememberCoroutineScope()

    // Reassigned on every recomposition, so the controller always calls the listener of the
    // current state object.
    controller.cropImage = {
        state.listener.onCropClick()
    }

    // frameWidth is still zero until the box below has been measured and written to it, so init
    // waits for a real frame size. It runs again whenever the width changes, and it drops null
    // result URIs instead of passing them on.
    LaunchedEffect(state.frameWidth) {
        if (state.frameWidth != 0f) {
            state.listener.init(sourceUri, outputUri) { uri -> uri?.let(onCropResult) }
        }
    }
    
    // Offset 0,0 at scale 1 is the identity transform, because the layer scales about its top-left
    // corner.
    controller.resetCropView = {
        scope.launch {
            state.imageOffsetX.snapTo(0f)
            state.imageOffsetY.snapTo(0f)
            state.imageScale.snapTo(1f)
        }
    }

    Log.v("test_tag", "offsetX: ${state.imageOffsetX.value}\n" +
            "offsetY: ${state.imageOffsetY.value}\n" +
            "scale: ${state.imageScale.value}\n"
    )

    // The height reads state.frameHeight, which the content below writes. The box therefore
    // settles at the frame height plus the padding above and below it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(state.frameHeight.toDp() + 2 * framePadding)
            .clip(RectangleShape)
    ) {
        // For example, a 360dp width with 16dp padding at density 2 gives 720 − 64 = 656px. An
        // aspectRatio of 1.5 then gives a frameHeight of about 437.3px.
        state.frameWidth = maxWidth.toPx() - framePadding.toPx() * 2
        state.frameHeight = state.frameWidth / aspectRatio

        // With a top-left transform origin, the offsets are the position of the scaled image's
        // top-left corner relative to the frame's top-left corner.
        state.imageBitmap?.let { image ->
            Image(
                image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .width(state.frameWidth.toDp())
                    .height(state.frameHeight.toDp())
                    .align(Alignment.Center)
                    .graphicsLayer(
                        scaleX = state.imageScale.value,
                        scaleY = state.imageScale.value,
                        translationX = state.imageOffsetX.value,
                        translationY = state.imageOffsetY.value,
                        transformOrigin = TransformOrigin(0f, 0f)
                    )
                    .pointerInput(Unit) {
                        // This handler is attached after graphicsLayer, so pan and centroid arrive
                        // in the image's unscaled local units. That is why each pan is multiplied
                        // by the scale.
                        detectMultiplePointerTransformGestures(
                            pointerCount = constantStateOf(1),
                            onGesture = { centroid, pan, zoom, _ ->
                                val oldScale = state.imageScale.value
                                scope.launch {
                                    // The new scale is clamped to minZoom and maxZoom. For
                                    // example, scale 2 with zoom 1.5 and maxZoom 3 gives 3, not 3.
                                    if (abs(zoom - 1) > 0f) {
                                        state.imageScale.snapTo(
                                            min(
                                                max(state.imageScale.value * zoom, state.minZoom),
                                                state.maxZoom
                                            )
                                        )
                                    }
                                    // The centroid term keeps the image point under the fingers in
                                    // place. Zooming from 1 to 2 at centroid.x 100 adds −100, so
                                    // that point stays at screen x 100, since 100·2 − 100 = 100.
                                    state.imageOffsetX.snapTo(
                                        state.imageOffsetX.value + pan.x*state.imageScale.value +
                                                ((centroid.x)*(oldScale-state.imageScale.value))
                                    )
                                    // Same rule as for X, applied with the vertical pan and
                                    // centroid.
                                    state.imageOffsetY.snapTo(
                                        state.imageOffsetY.value + pan.y*state.imageScale.value +
                                                centroid.y*(oldScale-state.imageScale.value)
                                    )
                                }
                            },
                            onGestureEnd = {
                                // Move the image back so that it keeps covering the frame
                                if (state.imageOffsetX.value > 0) {
                                    // A positive offset would leave a gap at the left edge, so the
                                    // offset is animated back to 0.
                                    scope.launch {
                                        state.imageOffsetX.animateTo(0f)
                                    }
                                }
                                if (state.imageOffsetY.value > 0) {
                                    // Likewise, a positive Y offset would uncover the top edge.
                                    scope.launch {
                                        state.imageOffsetY.animateTo(0f)
                                    }
                                }

                                if (state.imageOffsetX.value < state.frameWidth*(1 - state.imageScale.value)) {
                                    // The lowest allowed offset lines up the image's right edge
                                    // with the frame's. For example, frameWidth 600 at scale 1.5
                                    // gives 600·(1 − 1.5) = −300. At scale 1 both limits are 0.
                                    scope.launch {
                                        state.imageOffsetX.animateTo(state.frameWidth*(1 - state.imageScale.value))
                                    }
                                }

                                if (state.imageOffsetY.value < state.frameHeight*(1 - state.imageScale.value)) {
                                    scope.launch {
                                        // The bottom bound uses the same formula with frameHeight.
                                        // Each axis animates in its own coroutine, so X and Y
                                        // settle independently.
                                        state.imageOffsetY.animateTo(state.frameHeight*(1 - state.imageScale.value))
                                    }
                                }
                            }
                        )
                    },
                contentScale = ContentScale.Fit
            )
        }

        // The overlay is drawn after the image, so it sits on top. Its size includes the padding
        // band on both sides, so the dimming also covers the image spilling past the frame.
        when (shape) {
            CropShape.Circle -> CircleFrame(
                framePadding,
                Modifier
                    .width(state.frameWidth.toDp() + 2 * framePadding)
                    .height(state.frameHeight.toDp() + 2 * framePadding)
                    .align(Alignment.Center)
            )

            CropShape.Rectangle -> Frame(
                framePadding,
                Modifier
                    .width(state.frameWidth.toDp() + 2 * framePadding)
                    .height(state.frameHeight.toDp() + 2 * framePadding)
                    .align(Alignment.Center)
            )
        }
    }
}

/**
 * Dims everything outside a circle inset by the padding from the shorter side, then outlines that
 * circle with a 1dp stroke.
 */
@Composable
fun CircleFrame(
    framePadding: Dp,
    modifier: Modifier,
) {
    val framePaddingPx = framePadding.toPx()
    Canvas(modifier = modifier) {
        val path = Path().apply {
            // On a 720×720 canvas with 32px padding, the radius is 720 / 2 − 32 = 328.
            addOval(
                Rect(
                    center = center,
                    radius = size.minDimension / 2f - framePaddingPx
                )
            )
        }
        // ClipOp.Difference limits drawing to the area outside the oval, leaving the circle
        // undimmed.
        clipPath(path, ClipOp.Difference) {
            drawRect(SolidColor(Color.Black.copy(alpha = 0.5f)))
        }

        drawCircle(
            color = AppColor.foreground1,
            radius = size.minDimension / 2f - framePaddingPx,
            center = center,
            style = Stroke(width = 1.dp.toPx())
        )
    }
}

/**
 * Dims everything outside a rectangle inset by the padding on each side, then draws a white 3×3
 * grid across that rectangle.
 */
@Composable
fun Frame(
    framePadding: Dp,
    modifier: Modifier,
) {
    val framePaddingPx = framePadding.toPx()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = {
                val path = Path().apply {
                    addRect(
                        Rect(
                            left = framePaddingPx,
                            top = framePaddingPx,
                            right = size.width - framePaddingPx,
                            bottom = size.height - framePaddingPx
                        )
                    )
                }

                clipPath(path, ClipOp.Difference) {
                    // Because of the Difference clip above, this half-transparent black fill
                    // reaches only the padding band.
                    drawRect(SolidColor(Color.Black.copy(alpha = 0.5f)))
                }

                val frameWidth = size.width - 2 * framePaddingPx
                val frameHeight = size.height - 2 * framePaddingPx

                for (i in 0..3) {
                    // Running i from 0 through 3 draws four lines per direction: the two borders
                    // plus the thirds. With frameHeight 300, the horizontal lines fall at 0, 100,
                    // 200 and 300 past the padding.
                    drawLine(
                        color = Color.White,
                        start = Offset(
                            framePaddingPx, framePaddingPx + i * frameHeight / 3
                        ),
                        end = Offset(
                            framePaddingPx + frameWidth,
                            framePaddingPx + i * frameHeight / 3
                        ),
                        strokeWidth = 1.dp.toPx()
                    )

                    // The vertical lines use the same steps across frameWidth, each spanning the
                    // full frame height.
                    drawLine(
                        color = Color.White,
                        start = Offset(
                            framePaddingPx + i * frameWidth / 3,
                            framePaddingPx
                        ),
                        end = Offset(
                            framePaddingPx + i * frameWidth / 3,
                            framePaddingPx + frameHeight
                        ),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            }
        )
    }

}
