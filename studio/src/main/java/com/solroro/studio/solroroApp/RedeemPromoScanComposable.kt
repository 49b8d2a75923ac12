/*
 * Adapts RedeemPromoScanScreen into a navigation destination, where invoke receives the animated
 * content scope and back-stack entry and renders it.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.redeemPromo.scan.RedeemPromoScanScreen

class RedeemPromoScanComposable {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RedeemPromoScanScreen()
    }
}
