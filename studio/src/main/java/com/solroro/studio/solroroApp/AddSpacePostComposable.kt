/*
 * Builds the add-post screen from a navigation entry by turning the entry's "id" argument into a
 * typed Id through the route.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.addSpacePost.AddSpacePostScreen
import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams

class AddSpacePostComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The cast covers both branches, so idConstructor must return AddSpacePostNavParams.Id or
        // this throws; with no arguments or no "id" key, the fallback Id is used.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: AddSpacePostNavParams.Id("")
        ) as AddSpacePostNavParams.Id
        AddSpacePostScreen(
            paramsId = id
        )
    }
}
