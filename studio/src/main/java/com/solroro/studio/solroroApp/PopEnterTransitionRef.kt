package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

/**
 * Adapts SolroroAppViewModel.popEnterTransition to a Function1 for back-navigation enter
 * animations; the scope is forwarded unchanged.
 */
internal class PopEnterTransitionRef(private val receiver: SolroroAppViewModel): Function1<AnimatedContentTransitionScope<NavBackStackEntry>, EnterTransition> {
    override operator fun invoke(p1: AnimatedContentTransitionScope<NavBackStackEntry>):
        EnterTransition = receiver.popEnterTransition(p1)}
