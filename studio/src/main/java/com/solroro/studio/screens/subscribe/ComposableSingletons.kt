/*
 * Holds one composable lambda, usable as AnimatedVisibility content, that draws a full-width block
 * as tall as the status bar plus the toolbar, filled with the background3 color.
 */
package com.solroro.studio.screens.subscribe

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletons
{
    // The two heights are summed before the dp conversion, so values of 24 and 56 give 80.dp.
    internal val `lambda$-2052921588`: @Composable (AnimatedVisibilityScope.() -> Unit) = { Box(Modifier.fillMaxWidth().height((UI.statusBarHeight + toolbarHeight).dp).background(AppColor.background3)) }
}
