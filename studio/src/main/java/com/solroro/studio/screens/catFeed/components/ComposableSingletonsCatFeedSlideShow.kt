/*
 * Holds a shared composable that fills an animated-visibility area with the theme's active
 * slideshow pagination colour, read from LocalColors at composition time.
 */
package com.solroro.studio.screens.catFeed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solroro.studio.theme.LocalColors

/**
 * A val on an object is created once, so every caller gets the same lambda instance.
 */
internal object ComposableSingletonsCatFeedSlideShow {
    // Fills the animated area with the active pagination colour.
    val paginationActiveBackground: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize()
                .background(LocalColors.current.slideShowPaginationActive),
        )
    }
}
