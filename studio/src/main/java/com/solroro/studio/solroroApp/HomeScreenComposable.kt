/*
 * Builds the home screen from a navigation entry, with the route parsing the "id" argument into
 * HomeScreenNavParams.Id.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.homeScreen.HomeScreen
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams

class HomeScreenComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The inner it is the argument string, not the entry. A missing bundle or key falls back,
        // and any other Id type fails the cast.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: HomeScreenNavParams.Id("")
        ) as HomeScreenNavParams.Id
        HomeScreen(
            paramsId = id
        )
    }
}
