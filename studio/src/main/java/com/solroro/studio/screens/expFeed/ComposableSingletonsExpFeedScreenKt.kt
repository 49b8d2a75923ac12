package com.solroro.studio.screens.expFeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.solroro.studio.components.bottomBar.BottomBarGradient

/**
 * Holds the composable lambda in a singleton so the same instance is reused across recompositions
 * instead of being recreated.
 */
@Suppress("ObjectPropertyName", "ktlint:standard:property-naming") // Compose naming style
internal object ComposableSingletonsExpFeedScreenKt {
    // Content shown inside an AnimatedVisibility scope: the bottom bar gradient.
    internal val lambda_101599049: @Composable AnimatedVisibilityScope.() -> Unit = {
        BottomBarGradient()
    }
}
