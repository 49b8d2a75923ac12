/*
 * Shows the menu screen for one back stack entry; the "id" argument becomes a MenuID through the
 * route's idConstructor, and a missing argument yields MenuID.Main instead.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.menu.MenuScreen
import com.solroro.studio.screens.menu.model.MenuID

internal class MenuComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
) : ComposableTypeAlias{
    @Composable
    override fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Falls back to an empty id when the entry carries none
        val params = entry.arguments?.getString("id")?.let { route.idConstructor(it) } ?: MenuID.Main
        // A non-MenuID result from idConstructor makes this cast throw.
        val currentId: MenuID = params as MenuID
        MenuScreen(
            currentId
        )
    }
}
