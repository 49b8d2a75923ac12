/*
 * Presents PersonalizationScreen through a route object; invoke receives an animation scope and
 * back-stack entry, yet calls the screen with no arguments, so neither shapes what it shows.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.personalization.PersonalizationScreen

internal class PersonalizationRoute {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PersonalizationScreen()
    }
}
