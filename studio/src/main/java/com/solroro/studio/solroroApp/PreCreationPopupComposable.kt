/*
 * Shows the pre-creation popup for one back stack entry, typing its "id" argument with the route's
 * idConstructor and reusing the creation screen's CreationNavParams.Id as the popup's parameter.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.screens.preCreationPopup.PreCreationPopupScreen

internal class PreCreationPopupComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
) : ComposableTypeAlias{
    @Composable
    override fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Falls back to an empty id when the entry carries none
        val params = entry.arguments?.getString("id")?.let { route.idConstructor(it) } ?: CreationNavParams.Id("")
        // The route given here must build CreationNavParams.Id values, otherwise this cast throws.
        val currentId = params as CreationNavParams.Id
        PreCreationPopupScreen(
            currentId
        )
    }
}
