/*
 * Shows the promo help content inside the shared BaseScreen, with a light toolbar that has a help
 * item on the right, on a background3 surface.
 */
package com.solroro.studio.screens.redeemPromo.whereToFind

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.ui.AppColor

@Composable
fun RedeemPromoWhereToFindScreen() {

    // remember keeps one ToolbarConfig across recompositions instead of building a new one each
    // time.
    val config = remember { ToolbarConfig(style = ToolbarConfig.Style.Light, endItem = ToolbarItemConfig.help) }

    BaseScreen(
        config = config,
        backgroundColor = AppColor.background3,
        content = redeemPromoWhereToFindContent
    )
}
