package com.solroro.studio.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.ceil

/**
 * Text whose width is that of its widest line: a text that wraps does not take the whole width
 * it was offered, so what is placed beside or around it stays close.
 */
@Composable
fun WrapTextContent(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    val textStyle = style.merge(color = color)
    val textMeasurer = rememberTextMeasurer()
    Layout(
        content = { BasicText(text, style = textStyle, overflow = overflow, maxLines = maxLines) },
        modifier = modifier,
    ) { measurables, constraints ->
        val textLayout = textMeasurer.measure(
            text, textStyle, overflow, maxLines = maxLines, constraints = constraints.copy(minWidth = 0)
        )
        val width = (0 until textLayout.lineCount)
            .maxOfOrNull { ceil(textLayout.getLineRight(it) - textLayout.getLineLeft(it)).toInt() } ?: 0
        val w = width.coerceIn(constraints.minWidth, constraints.maxWidth)
        val placeable = measurables.first().measure(constraints.copy(minWidth = w, maxWidth = w))
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}
