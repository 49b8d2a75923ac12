/*
 * Holds the tools screen's inputs and derived layout values: the title for a light toolbar, the
 * grid scroll state, an optional model, a loading flag and the click callbacks. Two derivedStateOf
 * values turn the grid's scroll position into complementary alphas, so the toolbar background
 * fades in as the background image fades out.
 */
package com.solroro.studio.screens.expTools

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.screens.expTools.model.ToolsModel
import com.solroro.studio.utils.compose.toPx

data class ToolsUIState(
    val title: String,
    val listState: LazyGridState = LazyGridState(),
    val toolsModel: ToolsModel? = null,
    val showLoading: Boolean = true,
    val listener: Listener
){

    interface Listener {
        fun onToolItemClick(toolIndex: Int)
        fun onPaperBackgroundClick(index: Int)
    }

    val itemsHorizontalSpacing = 11.dp
    val itemsVerticalSpacing = 14.dp
    val horizontalPadding = 16.dp
    val contentTopPadding = 17.dp

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        title = ToolbarConfig.Title.Text(title),
        endItem = null
    )

    // Fades the toolbar background in while the first item scrolls through the visibility distance
    val toolbarBackgroundAlpha = derivedStateOf {
        // When any later item is first, the scroll is past the fade distance, so the alpha is
        // fully 1.
        if (listState.firstVisibleItemIndex == 0) {
            when {
                listState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx() -> 1f
                listState.firstVisibleItemScrollOffset < 0 -> 0f

                else -> listState.firstVisibleItemScrollOffset / BaseScreenState.backgroundVisibilityScrollDistance.toPx()
            }
        } else 1f
    }
    /**
     * The two alphas always sum to 1, so a toolbar alpha of 0.25 leaves the image at 0.75.
     */
    val backgroundImageAlpha = derivedStateOf { 1f  - toolbarBackgroundAlpha.value }
}
