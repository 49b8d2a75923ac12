/*
 * Selector that returns a NavigationTransition's enterTargetTransition, usable wherever a plain
 * function is expected.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.EnterTransition

private object EnterTargetTransitionGetter : (NavigationTransition) -> EnterTransition {
    override fun invoke(transition: NavigationTransition): EnterTransition {
        return transition.enterTargetTransition
    }
}
