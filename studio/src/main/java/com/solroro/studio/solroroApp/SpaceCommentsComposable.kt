/*
 * Builds the space comments screen from a navigation entry, passing on the route-parsed "id"
 * argument as SpaceCommentsScreenNavParams.Id.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.spaceComments.SpaceCommentsScreen
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams

class SpaceCommentsComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // idConstructor runs only when the entry carries an "id" string; otherwise the fallback Id
        // is used, and either result must pass the cast.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: SpaceCommentsScreenNavParams.Id("")
        ) as SpaceCommentsScreenNavParams.Id
        SpaceCommentsScreen(
            navParamsId = id
        )
    }
}
