/*
 * Holds the studio screen's UI state and derives Compose states from injected Koin services and a
 * list scroll state. The back handler, bottom bar visibility and two alphas recompute whenever the
 * state they read changes. The background image alpha is taken from the toolbar alpha, so the two
 * always add up to one.
 */
package com.solroro.studio.screens.myStudio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.TimelapseDialogBoxSvc
import com.solroro.studio.utils.compose.toPx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MyStudioState(val listener: Listener) : KoinComponent {
    interface Listener {
        fun onBackPress()
    }

    val dialogBoxSvc: DialogBoxSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()
    private val timelapseDialogBoxSvc: TimelapseDialogBoxSvc by inject()

    /**
     * Back handling is on only while neither the general dialog nor the timelapse dialog is
     * visible.
     */
    val backHandlerEnabled: State<Boolean> =
        derivedStateOf { !dialogBoxSvc.uiState.visible.value && !timelapseDialogBoxSvc.uiState.visible.value }

    val listState = LazyListState()
    val showBottomBar: State<Boolean> = derivedStateOf { bottomBarSvc.showBottomBar.value }

    /**
     * Fades in over the first item's scroll offset. For example, with a distance of 200 px, an
     * offset of 50 gives 0.25. Once the list has scrolled past the first item, the alpha stays at
     * 1.
     */
    val toolbarBackgroundAlpha: State<Float> = derivedStateOf {
        if (listState.firstVisibleItemIndex == 0) {
            when {
                listState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx() -> 1f
                listState.firstVisibleItemScrollOffset < 0 -> 0f
                else -> {
                    listState.firstVisibleItemScrollOffset / BaseScreenState.backgroundVisibilityScrollDistance.toPx()
                }
            }
        } else {
            1f
        }
    }

    val backgroundImageAlpha: State<Float> = derivedStateOf { 1 - toolbarBackgroundAlpha.value }

    var experienceLoaded by mutableStateOf(false)
    var showLoading by mutableStateOf(true)
}
