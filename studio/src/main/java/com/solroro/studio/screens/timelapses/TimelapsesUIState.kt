/*
 * Holds the Compose state of the timelapses screen. It has the list scroll position, loading and
 * sort flags, the displayed items and the toolbar setup. The alphas are derived from listState, so
 * they recompute as the list scrolls and don't need to be set by hand. User actions are forwarded
 * to the Listener given at construction.
 */
package com.solroro.studio.screens.timelapses

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.models.domain.TimelapseDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.timelapses.components.TimelapseListModel
import com.solroro.studio.utils.compose.toPx

class TimelapsesUIState(val listener: Listener) {

    interface Listener {

        fun onScreenOpen()

        fun onSortSwitchCLick()

        fun onTimelapseClick(timelapse: TimelapseDomainModel)

        fun onTimelapseDeleteClick(timelapse: TimelapseDomainModel)

        fun onExperienceClick(experienceId: ExperienceId)
    }

    // properties
    val listState = LazyListState()
    var isLoading: Boolean by mutableStateOf(true)
    /**
     * Fades in over the first 60dp of scroll and stays at 1 once the first item is scrolled past.
     * For example, an offset equal to 30dp in pixels gives 0.5.
     */
    val topRectangleAlpha: Float by derivedStateOf {
        if (listState.firstVisibleItemIndex != 0) 1f
        else (listState.firstVisibleItemScrollOffset)
            .div(60.dp.toPx())
            .coerceIn(0f, 1f)
    }

    var sortSwitchOffset: Int by mutableStateOf(0)

    var isAscSort: Boolean by mutableStateOf(true)


    // Background with transparent calculating
    val toolbarBackgroundAlpha = derivedStateOf {

        // Scales the scroll offset by backgroundVisibilityScrollDistance, and the branches keep
        // the result between 0 and 1. Half that distance gives 0.5, and anything beyond it gives
        // 1. Past the first item the toolbar background is fully opaque.
        if (listState.firstVisibleItemIndex == 0) {
            when {
                listState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx() -> 1f
                listState.firstVisibleItemScrollOffset < 0 -> 0f // TODO а это хорошо?
                else -> {
                    listState.firstVisibleItemScrollOffset.div(BaseScreenState.backgroundVisibilityScrollDistance.toPx())
                }
            }
        } else 1f
    }

    /**
     * The inverse of the toolbar alpha, so the two always sum to 1 and the image fades out as the
     * toolbar background fades in.
     */
    val backgroundImageAlpha = derivedStateOf {
        1f - toolbarBackgroundAlpha.value
    }

    val contentPaddingBottom = 30.dp


    // list
    val timelapsesList = mutableStateListOf<TimelapseListModel>()


    // config
    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = ToolbarItemConfig.help,
    )
}
