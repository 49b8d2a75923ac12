package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * The content of a navigation destination, in the form NavGraphBuilder.composable takes it.
 */
interface ComposableTypeAlias {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry)
}
