package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

/**
 * Adapts SolroroAppViewModel.exitTransition to a Function1 over the navigation transition scope;
 * the scope is forwarded as given.
 */
internal class ExitTransitionRef(private val viewModel: SolroroAppViewModel): Function1<AnimatedContentTransitionScope<NavBackStackEntry>, ExitTransition> {
    override operator fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>):
        ExitTransition = viewModel.exitTransition(scope)}
