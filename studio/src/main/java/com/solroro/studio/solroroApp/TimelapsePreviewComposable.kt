/*
 * Builds the timelapse preview screen from a navigation entry, turning its "id" argument into a
 * TimelapseId through the route.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.screens.timelapses.components.timelapsePreview.TimelapsePreviewScreen

class TimelapsePreviewComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The route's idConstructor must return TimelapseId or the cast throws; the screen then
        // gets only its raw value.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: TimelapseId("")
        ) as TimelapseId
        val thisId = id.rawValue
        TimelapsePreviewScreen(
            timelapseId = thisId
        )
    }
}
