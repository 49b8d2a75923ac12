/*
 * Wraps SubscribeThanksWithGiftScreen as a navigation destination whose invoke takes the animated
 * content scope and back-stack entry, then renders that screen.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.subscribe.thanksWithGift.SubscribeThanksWithGiftScreen

class SubscribeThanksWithGiftComposable {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SubscribeThanksWithGiftScreen()
    }
}
