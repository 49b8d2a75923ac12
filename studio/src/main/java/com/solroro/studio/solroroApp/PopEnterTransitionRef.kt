package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

/**
 * Adapts SolroroAppViewModel.popEnterTransition to a Function1 for back-navigation enter
 * animations; the scope is forwarded unchanged.
 */
internal class PopEnterTransitionRef(private val viewModel: SolroroAppViewModel): Function1<AnimatedContentTransitionScope<NavBackStackEntry>, EnterTransition> {
    override operator fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>):
        EnterTransition = viewModel.popEnterTransition(scope)}
