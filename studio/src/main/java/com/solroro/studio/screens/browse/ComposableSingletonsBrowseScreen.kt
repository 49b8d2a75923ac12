/*
 * Keeps one composable lambda as a single stored instance that draws BottomBarGradient within an
 * AnimatedVisibilityScope.
 */
package com.solroro.studio.screens.browse

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.solroro.studio.components.bottomBar.BottomBarGradient

internal object ComposableSingletonsBrowseScreen {

    // Content shown inside the bottom bar's AnimatedVisibility.
    val lambda_1738649658: @Composable AnimatedVisibilityScope.() -> Unit = {
        BottomBarGradient()
    }
}
