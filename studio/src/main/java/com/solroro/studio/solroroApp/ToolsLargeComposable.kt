/*
 * Shows the large tools screen for one back stack entry: the "id" argument becomes a
 * ToolsLargeNavParams.Id through the route's idConstructor, and only its raw string reaches the
 * screen.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.expToolsLarge.ToolsLargeScreen
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams

internal class ToolsLargeComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
) : ComposableTypeAlias{
    @Composable
    override fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Falls back to an empty id when the entry carries none
        val params = entry.arguments?.getString("id")?.let { route.idConstructor(it) } ?: ToolsLargeNavParams.Id("")
        // If idConstructor returns another type, this cast throws at composition.
        val currentId = params as ToolsLargeNavParams.Id
        ToolsLargeScreen(
            currentId.rawValue
        )
    }
}
