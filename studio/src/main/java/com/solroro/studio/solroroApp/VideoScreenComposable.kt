/*
 * Builds the video screen from a navigation entry, passing on the route-parsed "id" argument as
 * VideoScreenNavParams.Id.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.videoScreen.VideoScreen
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams

class VideoScreenComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // A missing arguments bundle or "id" key falls back to a default Id; an idConstructor
        // result of any other type fails the cast with ClassCastException.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: VideoScreenNavParams.Id("")
        ) as VideoScreenNavParams.Id
        VideoScreen(
            videoNavParamsId = id
        )
    }
}
