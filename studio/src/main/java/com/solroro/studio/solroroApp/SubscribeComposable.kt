/*
 * Wraps SubscribeScreen as a navigation destination whose invoke takes the animated content scope
 * and back-stack entry, then renders it.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.subscribe.SubscribeScreen

class SubscribeComposable {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SubscribeScreen()
    }
}
