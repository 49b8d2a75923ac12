/*
 * Wraps JoinEventScreen as a route object whose invoke shows that screen and passes on neither the
 * scope nor the back-stack entry.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.joinEvent.JoinEventScreen

internal class JoinEventRoute {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        JoinEventScreen()
    }
}
