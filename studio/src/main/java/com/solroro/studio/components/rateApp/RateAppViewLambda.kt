/*
 * Composable content for an AnimatedVisibility scope that fills the available space with a box in
 * the background3 colour at 75% opacity. This gives a full-size, partly transparent backdrop
 * layer.
 */
package com.solroro.studio.components.rateApp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.solroro.studio.ui.AppColor

val rateAppViewLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
        modifier = Modifier
            .alpha(0.75f)
            .fillMaxSize()
            .background(AppColor.background3)
    )
}
