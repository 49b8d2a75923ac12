package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

/**
 * Adapts SolroroAppViewModel.popExitTransition to a Function1 for back-navigation exit animations;
 * the scope is forwarded unchanged to the view model.
 */
internal class PopExitTransitionRef(private val viewModel: SolroroAppViewModel): Function1<AnimatedContentTransitionScope<NavBackStackEntry>, ExitTransition> {
    override operator fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>):
        ExitTransition = viewModel.popExitTransition(scope)}
