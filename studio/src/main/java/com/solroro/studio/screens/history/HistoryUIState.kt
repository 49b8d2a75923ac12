/*
 * Holds what the history screen draws: an observable list of item holders, the list scroll
 * position, sort flags and the toolbar setup. Scroll drives two complementary alphas, and item
 * clicks go to the Listener by index.
 */
package com.solroro.studio.screens.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.utils.compose.toPx

class HistoryUIState(val listener: Listener) {
    interface Listener {
        fun onItemClick(index: Int)
        fun onBookmarkClick(index: Int)
        fun onInstructorClick(index: Int)
        fun onSortSwitchCLick()
    }

    val items = mutableStateListOf<HistoryItemHolder>()

    var listState = LazyListState(0, 0)
    val topRectangleAlpha by derivedStateOf { // 0 - top stuff hidden, 1 - historyBackground visible
        if (listState.firstVisibleItemIndex != 0) {
            1f
        } else {
            (listState.firstVisibleItemScrollOffset / 60.dp.toPx()).coerceIn(0f, 1f)
        }
    }

    /**
     * Always sums to 1 with topRectangleAlpha.
     */
    val backgroundImageAlpha = derivedStateOf { 1 - topRectangleAlpha }

    var sortSwitchOffset by mutableStateOf(0)
    var isAscSort by mutableStateOf(true)

    val toolbarConfig = ToolbarConfig(style = ToolbarConfig.Style.Light,
                                      endItem = ToolbarItemConfig.help)
}
