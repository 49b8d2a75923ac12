/*
 * Draws an empty Box filling all available space, so a destination using it shows nothing but
 * still takes the whole area, whatever scope and entry it is given.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

internal class EmptyBoxScreen {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        Box(modifier = Modifier.fillMaxSize())
    }
}
