/*
 * Selector that returns a NavigationTransition's enterPopInitialTransition, usable wherever a
 * plain function is expected.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.EnterTransition

private object EnterPopInitialTransitionGetter : (NavigationTransition) -> EnterTransition {
    override fun invoke(transition: NavigationTransition): EnterTransition {
        return transition.enterPopInitialTransition
    }
}
