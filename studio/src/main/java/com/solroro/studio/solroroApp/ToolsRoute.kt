/*
 * Wraps ToolsScreen as a route object; invoke renders it without arguments, independent of the
 * scope and entry.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.expTools.ToolsScreen

internal class ToolsRoute {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ToolsScreen()
    }
}
