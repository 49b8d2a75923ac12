/*
 * Wraps BrowseScreen in a route object; invoke draws it with no arguments, so the scope and entry
 * do not affect it.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.browse.BrowseScreen

internal class BrowseRoute {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        BrowseScreen()
    }
}
