/*
 * Builds the exp feed screen from a navigation entry, parsing its "id" argument into
 * ExpFeedNavParams.Id through the route.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.expFeed.ExpFeedScreen
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams

class ExpFeedComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: ExpFeedNavParams.Id("")
        ) as ExpFeedNavParams.Id
        // ExpFeedScreen takes the unwrapped value; the cast above throws if idConstructor returns
        // any other Id type.
        val thisId = id.rawValue
        ExpFeedScreen(
            expFeedParamsId = thisId
        )
    }
}
