/*
 * Holds one reusable composable lambda that fills all available space with solid black; its
 * AnimatedVisibilityScope receiver lets it be passed as AnimatedVisibility content.
 */
package com.solroro.studio.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal val fullScreenBlackBackground: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black))
}
