package com.solroro.studio.screens.myStudio

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.solroro.studio.components.bottomBar.BottomBarGradient

/**
 * Holds the bottom bar content as one shared lambda, so every recomposition passes the same
 * instance instead of building a new one.
 */
object ComposableSingletonsMyStudioScreen {
    // Content of the animated bottom bar on the studio screen
    internal val lambda_566299673: @Composable AnimatedVisibilityScope.() -> Unit = {
        BottomBarGradient()
    }
}
