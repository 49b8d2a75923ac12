/*
 * Builds the share-membership screen from a navigation entry: the route parses the "id" argument,
 * the cast checks it as ShareMembershipNavParams.Id, and the value is then unwrapped.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.shareMembership.ShareMembershipScreen
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams

class ShareMembershipComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The cast throws ClassCastException when idConstructor returns another type; with no
        // arguments or no "id" key, the fallback Id is used.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: ShareMembershipNavParams.Id("")
        ) as ShareMembershipNavParams.Id
        val thisId = id.rawValue
        ShareMembershipScreen(
            shareMembershipParamsId = thisId
        )
    }
}
