/*
 * Builds the cat feed destination by reading the entry's "id" string and turning it into an id
 * through the route's constructor for CatFeedScreen.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.models.id.Id
import com.solroro.studio.screens.catFeed.CatFeedScreen
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams

class CatFeedComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Falls back to an empty id when the entry carries no usable "id" argument
        val id: Id = entry.arguments?.getString("id")?.let(route.idConstructor) as Id?
            ?: CatFeedNavParams.Id("")

        // The route's idConstructor has to produce a CatFeedNavParams.Id, because any other Id
        // subtype fails this cast.
        CatFeedScreen(id as CatFeedNavParams.Id)
    }
}
