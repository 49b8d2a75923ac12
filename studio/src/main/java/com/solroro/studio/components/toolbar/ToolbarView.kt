/*
 * Draws a fixed-height toolbar that fades in and out with the config's visibility, holding start
 * buttons, end buttons and an optional title. ToolbarView gets a ToolbarViewModel, passes its
 * canPop into the start-button list and sends every item click to handleBtnClick. ToolbarLayout
 * measures the start buttons first, then the end buttons, then the title, and each is held to the
 * width the earlier ones left. The title therefore gets only the leftover space, which it uses
 * either centred on the whole width or pressed against the narrower side.
 */
package com.solroro.studio.components.toolbar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.R
import com.solroro.studio.components.SpannedText
import com.solroro.studio.components.WrapTextContent
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The 44dp layout sits top-aligned inside this 50dp box, so a 6dp strip stays empty below the
 * items.
 */
val toolbarHeight = 50.dp
val toolbarItemHeight = 44.dp

@Composable
fun ToolbarView(config: ToolbarConfig, modifier: Modifier = Modifier) {
    val viewModel = viewModel<ToolbarViewModel>()

    // Only the opacity animates, so a hidden toolbar still takes its full height in the parent
    // layout.
    Box(
        modifier = modifier
            .alpha(
                animateFloatAsState(
                    targetValue = if (config.visible) 1f else 0f,
                    animationSpec = config.alphaAnimationSpec,
                ).value
            )
            .height(toolbarHeight)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        ToolbarLayout(
            modifier = Modifier
                .height(toolbarItemHeight)
                .fillMaxWidth(),
            title = config.title?.let { title -> { ToolbarTitle(title) } },
            startButtons = {
                ToolbarItemsRow(
                    config.resolvedStartButtons(viewModel.canPop),
                    config.style,
                    viewModel::handleBtnClick
                )
            },
            endButtons = {
                ToolbarItemsRow(config.endItems, config.style, viewModel::handleBtnClick)
            },
            spacing = 5.dp
        )
    }
}

@Composable
private fun ToolbarItemsRow(
    items: List<ToolbarItemConfig>,
    style: ToolbarConfig.Style,
    onClick: (item: ToolbarItemConfig) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
    ) {
        // Each row item gets its own callback that passes that item back to onClick.
        items.forEach { item ->
            ToolbarItemView(style, item) { onClick(item) }
        }
    }
}

@Composable
private fun ToolbarTitle(title: ToolbarConfig.Title) {
    when (title) {
        ToolbarConfig.Title.Logo -> {
            Image(
                painter = painterResource(R.drawable.tb_logo), contentDescription = null
            )
        }

        is ToolbarConfig.Title.Text -> {
            WrapTextContent(
                title.text,
                style = title.style.composeStyle,
                color = title.color,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        is ToolbarConfig.Title.HtmlText -> {
            // HTML titles are centre-aligned inside whatever width the layout measured for them.
            SpannedText(
                title.text,
                style = title.style,
                color = title.color,
                align = TextAlign.Center,
            )
        }

        is ToolbarConfig.Title.View -> {
            title.content()
        }
    }
}

@Composable
private fun ToolbarLayout(
    title: (@Composable () -> Unit)?,
    startButtons: @Composable () -> Unit,
    endButtons: @Composable () -> Unit,
    spacing: Dp,
    modifier: Modifier = Modifier,
) = SubcomposeLayout(modifier = modifier) { constraints ->
    val spacingPx = spacing.toPx().roundToInt()
    // The layout always reports the full maximum width, whatever the children measure.
    val width = constraints.maxWidth
    // Zeroing the minimums lets each child measure smaller than the slot instead of being
    // stretched.
    val newConstraints = constraints.copy(minWidth = 0, minHeight = 0)

    val startPlaceable =
        subcompose("startButtons", startButtons).first().measure(newConstraints)
    // One spacing is set aside at each outer edge. For example, width 400, spacingPx 5 and start
    // width 100 leave 290 for the end buttons.
    val remainingWidthAfterStart = width - spacingPx * 2 - startPlaceable.width
    val endPlaceable =
        subcompose("endButtons", endButtons).first()
            .measure(newConstraints.copy(maxWidth = max(remainingWidthAfterStart, 0)))
    // Continuing the example, end buttons 80 wide leave 210 for the title, which is exactly endX
    // minus startX, so the title can never overlap either button group.
    val remainingWidthAfterEnd = remainingWidthAfterStart - endPlaceable.width
    val titlePlaceable =
        title?.let {
            subcompose("title", it).first()
                .measure(newConstraints.copy(maxWidth = max(remainingWidthAfterEnd, 0)))
        }

    // The height is the tallest child or the incoming minimum; with the fixed height modifier that
    // minimum equals the slot height.
    val height =
        listOfNotNull(startPlaceable.height, endPlaceable.height, titlePlaceable?.height)
            .plus(constraints.minHeight)
            .max()

    layout(width, height) {
        // startX is the right edge of the start buttons, because they are placed at x = spacingPx.
        val startX = startPlaceable.width + spacingPx
        val endX = width - spacingPx - endPlaceable.width

        startPlaceable.place(spacingPx, 0)
        // Only the end buttons and title are centred vertically; the start buttons stay at the
        // top.
        endPlaceable.place(endX, (height - endPlaceable.height) / 2)

        if (titlePlaceable != null) {
            val top = (height - titlePlaceable.height) / 2
            // With width 400, startX 105 and endX 315, leftWidth is 95 and rightWidth 115. A
            // 150-wide title has half 75 < 95, so it is centred at x 125. A 200-wide title (half
            // 100) is not, and 95 < 115, so it starts at 105 and ends at 305.
            val widthAtCenterOfScreen = width / 2
            val leftWidth = widthAtCenterOfScreen - startX
            val rightWidth = endX - widthAtCenterOfScreen
            val titleHalfWidth = titlePlaceable.width / 2
            when {
                // title在中间放得下
                titleHalfWidth < min(leftWidth, rightWidth) -> titlePlaceable.place(
                    (width - titlePlaceable.width) / 2, top
                )
                // 空间不足，左居中
                leftWidth < rightWidth -> titlePlaceable.place(startX, top)
                // 空间不足，右居中
                else -> titlePlaceable.place(endX - titlePlaceable.width, top)
            }
        }
    }
}
