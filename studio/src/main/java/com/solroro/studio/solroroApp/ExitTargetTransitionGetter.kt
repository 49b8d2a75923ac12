/*
 * Selector that returns a NavigationTransition's exitTargetTransition, usable wherever a plain
 * function is expected.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.ExitTransition

private object ExitTargetTransitionGetter : (NavigationTransition) -> ExitTransition {
    override fun invoke(transition: NavigationTransition): ExitTransition {
        return transition.exitTargetTransition
    }
}
