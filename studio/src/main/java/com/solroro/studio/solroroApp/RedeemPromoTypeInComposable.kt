/*
 * Wraps RedeemPromoTypeInScreen as a navigation destination whose invoke takes the animated
 * content scope and back-stack entry, then renders that screen.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.redeemPromo.typeIn.RedeemPromoTypeInScreen

class RedeemPromoTypeInComposable {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RedeemPromoTypeInScreen()
    }
}
