/*
 * Renders the tools screen by taking a ToolsUIState from getToolsUIState and handing its toolbar
 * config, loading flag and two scroll-driven alpha states to BaseScreen. BaseScreen's body is a
 * two-column lazy grid of paper backgrounds. Tapping a cell sends that cell's position in
 * model.paperBackgrounds to the state's listener, so the grid order and the listener's indexing
 * must agree.
 */
package com.solroro.studio.screens.expTools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.models.domain.PaperBackground
import com.solroro.studio.screens.expTools.components.ExpToolsItemView
import com.solroro.studio.screens.expTools.model.ToolsModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI

@Composable
fun ToolsScreen(){
    getToolsUIState().apply {

        BaseScreen(
            config = toolbarConfig,
            backgroundColor = AppColor.backgroundMain,
            isLoading = showLoading,
            applyWindowInsets = false,
            backgroundImageRes = R.drawable.app_background_c,
            imageAlpha = backgroundImageAlpha,
            overlayAlpha = toolbarBackgroundAlpha,
            showBackgroundImage = true,
        ){
            // The label passes the ToolsUIState received through apply, not whatever receiver
            // BaseScreen's content lambda may have.
            ExpToolsGrid(this@apply)
        }
    }
}

@Composable
private fun ExpToolsGrid(toolsUIState: ToolsUIState) {
    // Window insets are not applied here, so the top padding alone keeps the first row below the
    // toolbar and status bar, with a 17 dp gap after them.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        state = toolsUIState.listState,
        horizontalArrangement = Arrangement.spacedBy(toolsUIState.itemsHorizontalSpacing),
        verticalArrangement = Arrangement.spacedBy(toolsUIState.itemsVerticalSpacing),
        contentPadding = PaddingValues(
            start = toolsUIState.horizontalPadding,
            top = toolbarHeight + UI.statusBarHeight + toolsUIState.contentTopPadding,
            end = toolsUIState.horizontalPadding,
            bottom = UI.navBarHeight + 20.dp,
        )
    ) {
        // While toolsModel is null, the grid shows no items at all.
        toolsUIState.toolsModel?.let { model ->
            gridItems(model, toolsUIState.listener)
        }
    }
}

private fun LazyGridScope.gridItems(model: ToolsModel, listener: ToolsUIState.Listener) {
    // The index is captured for each cell, so the click reports the tapped background's position
    // and not the item itself.
    itemsIndexed(model.paperBackgrounds) { index, item: PaperBackground ->
        ExpToolsItemView(
            action = { listener.onPaperBackgroundClick(index) },
            pictureUrl = item.thumbnail,
            title = item.name
        )
    }
}
