/*
 * Draws a pill-shaped button with centered text that calls onClick when tapped; the caller's
 * modifier is applied before the clip, the 44 dp height and the 140 dp minimum width.
 */
package com.solroro.studio.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solroro.studio.theme.AppTheme

@Composable
fun ArtworkButton(
    modifier: Modifier,
    text: String,
    textColor: Color,
    backgroundColor: Color = AppTheme.colors.artworkItemFrameSelected,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and press feedback stay inside the 22
    // dp corners; being half the 44 dp height, they make the ends fully round.
    Box(modifier = modifier
        .clip(RoundedCornerShape(22.dp))
        .height(44.dp)
        .defaultMinSize(minWidth = 140.dp)
        .background(backgroundColor)
        .clickable(
            onClick = onClick
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding of 30 dp keeps the text off the rounded ends; short text still gets the 140 dp
        // minimum width.
        Text(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 30.dp),
            text = text,
            color = textColor,
            style = AppTheme.typography.openSansMedium_15_spacing_3.composeStyle
        )
    }
}
