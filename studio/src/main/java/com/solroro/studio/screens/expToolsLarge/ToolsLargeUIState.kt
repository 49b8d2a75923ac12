/*
 * Holds the large tools screen's state as Compose snapshot state, so composables reading these
 * fields recompose when they change; the toolbar's back item calls the listener's close handler.
 */
package com.solroro.studio.screens.expToolsLarge

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.PaperBackground

/**
 * Equality and copy cover only listener, so a copy starts with default state values and an empty
 * item list.
 */
data class ToolsLargeUIState(
    val listener: Listener,
) {

    /**
     * Starts Visible, so loading shows until a caller sets another state.
     */
    var loadingState: LoadingState by mutableStateOf(LoadingState.Visible)
    var selectedItemIndex: Int by mutableStateOf(0)
    var initialItemIndex: Int by mutableStateOf(0)
    var controlsVisible: Boolean by mutableStateOf(true)

    val items: SnapshotStateList<PaperBackground> = mutableStateListOf()

    val toolbarConfig: ToolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = ToolbarItemConfig.back(action = listener::onCloseClick)
    )

    interface Listener {
        fun onPrintClick()
        fun onCloseClick()
    }
}
