package com.solroro.studio.utils.compose

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute

/**
 * The given transition, else the one declared by this entry's route; pop picks the reversed
 * animation. An entry with no known route uses default.
 */
fun NavBackStackEntry.enterTransition(transition: NavigationTransition?, pop: Boolean = false, default: () -> EnterTransition): EnterTransition {
    val navigationTransition = transition ?: routeTransition() ?: return default()
    return if (pop) navigationTransition.enterPopInitialTransition else navigationTransition.enterTargetTransition
}

fun NavBackStackEntry.exitTransition(transition: NavigationTransition?, pop: Boolean = false, default: () -> ExitTransition): ExitTransition {
    val navigationTransition = transition ?: routeTransition() ?: return default()
    return if (pop) navigationTransition.exitPopInitialTransition else navigationTransition.exitTargetTransition
}

private fun NavBackStackEntry.routeTransition(): NavigationTransition? =
    destination.route?.let { runCatching { ScreenRoute.valueOf(it).transition }.getOrNull() }
