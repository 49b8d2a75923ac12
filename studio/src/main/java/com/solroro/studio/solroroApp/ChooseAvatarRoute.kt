/*
 * Exposes PersonalizationChooseAvatarScreen as a route object; its invoke takes an animation scope
 * and back-stack entry but renders the screen without passing either on.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.personalization.chooseAvatar.PersonalizationChooseAvatarScreen

internal class ChooseAvatarRoute {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PersonalizationChooseAvatarScreen()
    }
}
