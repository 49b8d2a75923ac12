/*
 * Composable buttons that lay an overlay on top of arbitrary content. TransitionButton passes the
 * action, shape, enabled flag and colour to BaseTransitionButton. Inside that scope it draws the
 * caller's content in a Box clipped to the shape, with the scope's Overlay stretched over it.
 * ImageButton is a circular TransitionButton that shows one drawable resource and uses the theme's
 * default overlay colour.
 */
package com.solroro.studio.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solroro.studio.theme.AppTheme

@Composable
fun TransitionButton(
    action: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    content: @Composable () -> Unit
) {
    // Arguments are passed by position (shape before modifier), so this order must match
    // BaseTransitionButton's parameter list.
    BaseTransitionButton(
        action,
        shape,
        modifier,
        enabled,
        color
    ) {
        Box(
            modifier = Modifier.clip(shape)
        ) {
            content()
            // Placed after content() so the overlay is drawn above it, and matchParentSize sizes
            // it to the content without enlarging the Box.
            this@BaseTransitionButton.Overlay(modifier = Modifier.matchParentSize())
        }
    }
}

@Composable
fun ImageButton(modifier: Modifier, action: () -> Unit, resId: Int, padding: Dp = 0.dp) {
    TransitionButton(
        action = action,
        modifier = modifier,
        shape = CircleShape,
        color = AppTheme.colors.defaultButtonOverlay
    ) {
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        )
    }
}
