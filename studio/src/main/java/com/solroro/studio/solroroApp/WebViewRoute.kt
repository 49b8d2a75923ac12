/*
 * Parses the back-stack entry's "id" argument into a Uri and hands it to WebViewScreen, so the
 * screen receives whatever string was stored under that key.
 */
package com.solroro.studio.solroroApp

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solroro.studio.screens.webView.WebViewScreen

internal class WebViewRoute(private val route: ScreenRoute.UrlRoute) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Falls back to "#" when the entry carries no "id" argument
        val id = backStackEntry.arguments?.getString("id") ?: "#"
        // Uri.parse is lenient and does not throw on malformed text, so the "#" fallback also
        // gives a Uri.
        val url = Uri.parse(id)
        WebViewScreen(url)

    }
}
