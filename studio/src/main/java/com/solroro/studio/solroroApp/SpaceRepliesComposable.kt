/*
 * Builds the space replies screen from a navigation entry, parsing the "id" argument with the
 * route.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.screens.spaceReplies.SpaceRepliesScreen

class SpaceRepliesComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Replies use the comments screen's Id type, so the route's idConstructor must return
        // SpaceCommentsScreenNavParams.Id or the cast throws; with no "id" argument, the fallback
        // is used.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: SpaceCommentsScreenNavParams.Id("")
        ) as SpaceCommentsScreenNavParams.Id
        SpaceRepliesScreen(
            navParamsId = id
        )
    }
}
