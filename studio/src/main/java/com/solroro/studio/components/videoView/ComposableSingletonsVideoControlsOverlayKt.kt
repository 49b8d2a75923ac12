/*
 * Holds two reusable composable lambdas for the video controls overlay, each kept in a field so
 * one shared instance is reused rather than rebuilt. Both draw only circular shapes in theme and
 * app colors.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor

internal object ComposableSingletonsVideoControlsOverlayKt {
    /**
     * Draws a 22 dp circular thumb: clipping before the background keeps the fill round, and a 1
     * dp foreground1 border follows the same circle.
     */
    internal val lambda_1271579195: @Composable () -> Unit = {
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(AppTheme.colors.videoControlOverlayThumbBg)
                .border(1.dp, AppColor.foreground1, CircleShape)
        )
    }

    /**
     * Runs inside an AnimatedVisibility scope and fills its parent with a 1 dp accent3 circular
     * outline and no fill.
     */
    internal val lambda_1195253864: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(Modifier.fillMaxSize().border(1.dp, AppColor.accent3, CircleShape))
    }
}
