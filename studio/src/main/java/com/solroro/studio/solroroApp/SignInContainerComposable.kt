/*
 * Shows the sign-in container for one back stack entry, converting the "id" argument with the
 * route's idConstructor into a LoginNavParams.Id passed whole to the screen.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.screens.login.SignInContainerScreen
import com.solroro.studio.screens.login.model.LoginNavParams

internal class SignInContainerComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
) : ComposableTypeAlias{
    @Composable
    override fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Falls back to an empty id when the entry carries none
        val params = entry.arguments?.getString("id")?.let { route.idConstructor(it) } ?: LoginNavParams.Id("")
        // Any other type from idConstructor makes this cast throw at composition.
        val currentId = params as LoginNavParams.Id
        SignInContainerScreen(
            currentId
        )
    }
}
