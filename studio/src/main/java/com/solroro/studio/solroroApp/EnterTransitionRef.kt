package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

/**
 * Adapts SolroroAppViewModel.enterTransition to the Function1 shape a navigation transition
 * parameter takes; the scope is passed through unchanged.
 */
internal class EnterTransitionRef(private val viewModel: SolroroAppViewModel): Function1<AnimatedContentTransitionScope<NavBackStackEntry>, EnterTransition> {
    override operator fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>):
        EnterTransition = viewModel.enterTransition(scope)}
