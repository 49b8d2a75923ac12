/*
 * Selector that returns a NavigationTransition's exitPopInitialTransition, usable wherever a plain
 * function is expected.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.ExitTransition

private object ExitPopInitialTransitionGetter : (NavigationTransition) -> ExitTransition {
    override fun invoke(transition: NavigationTransition): ExitTransition {
        return transition.exitPopInitialTransition
    }
}
