/*
 * Keeps one shared composable lambda that draws a full-width box in the third background colour.
 * Its height is the status bar and toolbar heights added into one Dp, so the box covers both
 * areas.
 */
package com.solroro.studio.screens.subscribe

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI

/**
 * Because the lambda is a val of an object, every use gets the same instance rather than a new
 * one.
 */
internal object ComposableSingletonsSubsribeScreenKt {
    // Backdrop behind the status bar and toolbar, shown while the content is animated
    internal val `lambda-2052921588`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .height(Dp(UI.statusBarHeight + toolbarHeight))
                .background(AppColor.background3)
        )
    }
}
