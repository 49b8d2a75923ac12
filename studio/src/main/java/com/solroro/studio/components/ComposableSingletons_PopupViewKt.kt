/*
 * Provides two composable lambdas with an AnimatedVisibilityScope receiver for popup layers: a
 * Light-style toolbar padded below the status bar, and a full-size dimmed backdrop.
 */
package com.solroro.studio.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.ui.AppColor

internal val popupLightToolbar: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    ToolbarView(
        config = ToolbarConfig(
            style = ToolbarConfig.Style.Light
        ),
        modifier = Modifier.statusBarsPadding()
    )
}

/**
 * Alpha comes before background, so the whole box, fill colour included, draws at 75% opacity over
 * whatever lies beneath.
 */
internal val popupDimmedBackground: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    Box(
        modifier = Modifier
            .alpha(0.75F)
            .fillMaxSize()
            .background(AppColor.background3))
}
