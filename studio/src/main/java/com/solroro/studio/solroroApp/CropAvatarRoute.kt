/*
 * Reads the "id" argument from the back-stack entry, parses it into a Uri and shows
 * PersonalizationCropAvatarScreen with that Uri.
 */
package com.solroro.studio.solroroApp

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.personalization.cropAvatar.PersonalizationCropAvatarScreen

internal class CropAvatarRoute(private val route: ScreenRoute.UrlRoute) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Falls back to "#" when the entry carries no "id" argument
        val id = backStackEntry.arguments?.getString("id") ?: "#"
        // Uri.parse does not validate its input, so the "#" fallback still yields a Uri rather
        // than failing.
        val url = Uri.parse(id)
        PersonalizationCropAvatarScreen(url)
    }
}
