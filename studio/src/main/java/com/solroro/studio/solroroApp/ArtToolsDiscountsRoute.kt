/*
 * Wraps ArtToolsDiscountsScreen as a callable route whose invoke renders that screen, ignoring the
 * animation scope and back-stack entry it receives.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.artToolsDiscounts.ArtToolsDiscountsScreen

internal class ArtToolsDiscountsRoute {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ArtToolsDiscountsScreen()
    }
}
