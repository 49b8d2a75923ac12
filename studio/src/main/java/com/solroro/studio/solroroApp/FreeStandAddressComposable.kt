/*
 * Wraps FreeStandAddressScreen as a navigation destination, so invoke takes the animated content
 * scope and back-stack entry, then renders that screen.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.freeStand.address.FreeStandAddressScreen

class FreeStandAddressComposable {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FreeStandAddressScreen()
    }
}
