/*
 * Shows the exp page screen for one back stack entry, turning the "id" argument into typed params
 * with the route's idConstructor and passing the whole Id object on.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.expPage.ExpPageScreen
import com.solroro.studio.screens.expPage.model.ExpPageNavParams

internal class ExpPageComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
) : ComposableTypeAlias{
    @Composable
    override fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Falls back to an empty id when the entry carries none
        val params = entry.arguments?.getString("id")?.let { route.idConstructor(it) } ?: ExpPageNavParams.Id("")
        // Any other type from idConstructor makes this cast throw.
        val currentId = params as ExpPageNavParams.Id
        ExpPageScreen(
            currentId
        )
    }
}
