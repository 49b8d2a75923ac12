/*
 * Supplies a full-size backdrop lambda with an AnimatedVisibilityScope receiver, built the same
 * way as the popup backdrop: background3 drawn at 75% opacity.
 */
package com.solroro.studio.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.solroro.studio.ui.AppColor

internal val trialPopupDimmedBackground: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    Box(
        modifier = Modifier
            .alpha(0.75F)
            .fillMaxSize()
            .background(AppColor.background3))
}
