/*
 * Lays out a transition button whose content is an image card with an overlay on top, followed by
 * a subtitle 8.dp below. BaseTransitionButton receives the action, modifier and content, and the
 * image shape is passed as its shape.
 */
package com.solroro.studio.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.solroro.studio.ui.UI.Spacer

@Composable
fun ImageAndSubtitleTransitionButton(
        action: () -> Unit,
        imageShape: Shape,
        imageCard: @Composable () -> Unit,
        subtitle: @Composable () -> Unit,
        modifier: Modifier = Modifier
) {
    BaseTransitionButton(
            action = action,
            shape = imageShape,
            modifier = modifier,
            content = {
                Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    // The overlay uses matchParentSize, so the Box is sized by imageCard alone and
                    // the overlay is stretched over it. Overlay is reached through the
                    // BaseTransitionButton receiver scope.
                    Box(contentAlignment = Alignment.TopStart) {
                        imageCard()
                        // Overlay drawn by the button's content scope over the image
                        this@BaseTransitionButton.Overlay(Modifier.matchParentSize())
                    }
                    Spacer(8.dp)
                    subtitle()
                }
            }
    )
}
