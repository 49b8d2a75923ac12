/*
 * Draws a rounded rectangle, filled with one colour and with a blurred shadow around it, behind
 * composable content, and adds a layout modifier that lets content spill past its own bounds.
 * ShadowContainerView builds a drawBehind modifier from the given CornerRadiusValues and passes it
 * to the caller's content lambda. Below API 28 the content is hosted in a ComposeView with a
 * software layer. From API 28 on, the shadow modifier is chained after the caller's modifier.
 */
package com.solroro.studio.utils.compose

import android.os.Build
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.viewinterop.AndroidView

@Suppress("LocalVariableName")
@Composable
fun ShadowContainerView(
    shadowColor: Color,
    color: Color,
    cornersRadiusValues: CornerRadiusValues,
    shadowRadius: Dp,
    modifier: Modifier = Modifier,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    content: @Composable (shadowModifier: Modifier) -> Unit,
) {
    val wrapperModifier = modifier

    // Corner radii are resolved inside the draw block on each pass, so size-based radii such as
    // AllPercent follow the current size.
    val shadowModifier = Modifier.drawBehind {
        this.drawIntoCanvas { canvas ->
            val paint = Paint()
            val frameworkPaint = paint.asFrameworkPaint()

            frameworkPaint.color = shadowColor.toArgb()
            // The shadow layer draws a blurred copy of each shape, shifted by offsetX and offsetY,
            // with all Dp values converted using the draw scope's density.
            frameworkPaint.setShadowLayer(shadowRadius.toPx(), offsetX.toPx(), offsetY.toPx(), shadowColor.toArgb())

            val path = Path()
            val size = Rect(0f, 0f, size.width, size.height)

            val topLeft = cornersRadiusValues.topLeft(this@drawBehind)
            val topRight = cornersRadiusValues.topRight(this@drawBehind)
            val bottomLeft = cornersRadiusValues.bottomLeft(this@drawBehind)
            val bottomRight = cornersRadiusValues.bottomRight(this@drawBehind)
            // The RoundRect constructor takes topLeft, topRight, bottomRight, bottomLeft, so the
            // last two corners are passed in that order on purpose.
            path.addRoundRect(RoundRect(size, topLeft, topRight, bottomRight, bottomLeft))

            // This first pass paints the shape in shadowColor along with its shadow.
            canvas.drawPath(path, paint)

            // The second fill covers the first pass with the body colour, so shadowColor stays
            // visible only in the blurred area outside the shape.
            drawPath(path, color)
        }
    }

    if (Build.VERSION.SDK_INT < 28) {
        /*
         * Build.VERSION.SDK_INT < 28 대상은 하드웨어 가속이 비활성화 되어야한다.
         * (소프트웨어 레이어를 사용하는 ComposeView 안에서 content 를 그린다.)
         */
        AndroidView(
            factory = { context ->
                ComposeView(context).apply {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
            },
            modifier = wrapperModifier,
            update = { it.setContent { content(shadowModifier) } }
        )
    } else {
        // Here the caller's modifier comes first, then the shadow, all on the content itself
        // rather than on a wrapping view.
        content(wrapperModifier.then(shadowModifier))
    }
}

/**
 * Measures the child with both axes grown by twice the padding, reports a size shrunk by the same
 * amount and places the child shifted up-left by the padding. For example, padding 8px on a
 * 100px-wide slot gives a child up to 116px wide that overflows 8px on each side.
 */
fun Modifier.reversePadding(padding: Dp): Modifier = layout { measurable, constraints ->
    val dpPadding = padding.roundToPx()
    val dpPaddingDouble = dpPadding * 2
    val placeable = measurable.measure(
        constraints.offset(dpPaddingDouble, dpPaddingDouble)
    )
    layout(
        width = constraints.constrainWidth(placeable.width - dpPaddingDouble),
        height = constraints.constrainHeight(placeable.height - dpPaddingDouble),
    ) {
        placeable.place(-dpPadding, -dpPadding)
    }
}
