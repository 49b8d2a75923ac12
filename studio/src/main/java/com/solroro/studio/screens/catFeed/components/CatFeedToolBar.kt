/*
 * Draws the cat feed toolbar by keeping one view model across recompositions, pushing each new
 * title into it, and passing its config to ToolbarView.
 */
package com.solroro.studio.screens.catFeed.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarView

@Composable
fun CatFeedToolBar(
    title: ToolbarConfig.Title?,
    controller: CatFeedToolBarController? = null,
    selectMode: Boolean = true,
) {
    // remember has no keys, so later changes to controller or selectMode never reach the model.
    val model = remember { CatFeedToolBarViewModel(title, controller, selectMode) }
    LaunchedEffect(key1 = title) {
        model.updateToolbarTitle(title = title)
    }
    ToolbarView(config = model.toolbarConfig)
}
