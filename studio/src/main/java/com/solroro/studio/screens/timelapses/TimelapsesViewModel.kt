/*
 * Backs the timelapse list screen: on construction it hides the home-page new-timelapse dot, fills
 * uiState's list from TimelapseSvc's saved videos and starts watching list scrolling. The UI state
 * calls back into this view model through its Listener methods for screen opens, sort toggles,
 * item clicks, experience clicks and deletions. Ordering always uses creationDateTimeMillis
 * together with uiState.isAscSort. Deleting takes two steps: the tapped item is kept in
 * timelapseToRemove until the dialog's Remove button runs, then the video is removed and the whole
 * list is reloaded from the service.
 */
package com.solroro.studio.screens.timelapses

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.TimelapseDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.screens.timelapses.components.TimelapseListModel
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.toIntPx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Reads uiState from the ViewModel that viewModel() resolves for the current owner, so
 * recompositions keep seeing the same instance's state.
 */
@Composable
fun getTimelapsesUIState(): TimelapsesUIState = viewModel<TimelapsesViewModel>().uiState

class TimelapsesViewModel : ViewModel(), KoinComponent, TimelapsesUIState.Listener {

    private val timelapseSvc: TimelapseSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()

    /**
     * The list, flags and offsets inside this state are changed in place, and the state receives
     * this view model as its listener.
     */
    var uiState by mutableStateOf(TimelapsesUIState(this))

    /**
     * Set when delete is tapped and read only when the dialog's Remove action runs; it is not
     * cleared afterwards.
     */
    private var timelapseToRemove: TimelapseDomainModel? = null

    /**
     * Lets onScreenOpen skip its first call, since init has already loaded the list.
     */
    var firstOpen = true

    init {
        timelapseSvc.setShowNewTimelapseDotOnHomePage(show = false)

        loadTimelapses()

        // Puts the newest creationDateTimeMillis first; lists with zero or one item are left
        // unsorted.
        uiState.timelapsesList.let { timelapses ->
            if (timelapses.size > 1) {
                timelapses.sortByDescending { it.timelapseInfo.creationDateTimeMillis }
            }
        }

        setScrollListener()
    }

    private fun loadTimelapses() {
        // Clearing first makes a reload replace the entries instead of appending duplicates.
        uiState.timelapsesList.clear()

        uiState.timelapsesList.addAll(
            elements = timelapseSvc.getSavedVideos().map { timelapse ->
                TimelapseListModel(
                    timelapseInfo = timelapse,
                    videoFile = Uri.fromFile(
                        timelapseSvc.getTimelapseVideoFiles(timelapseId = timelapse.id).source
                    )
                )
            }
        )

        // Keeps the reloaded list in the order chosen by the sort switch.
        uiState.timelapsesList.let { list ->
            if (list.size > 1) {
                if (uiState.isAscSort) {
                    list.sortByDescending { it.timelapseInfo.creationDateTimeMillis }
                } else {
                    list.sortBy { it.timelapseInfo.creationDateTimeMillis }
                }
            }
        }

        // Turned off even when the service returns no videos, so an empty list ends loading too.
        uiState.isLoading = false
    }

    private fun removeTimelapse() {
        // With no pending item this does nothing; otherwise the list is rebuilt from the service
        // rather than dropping one entry locally.
        timelapseToRemove?.let { timelapseInfo ->
            timelapseSvc.removeVideo(
                item = timelapseInfo
            )

            loadTimelapses()
        }
    }

    private fun setScrollListener() {
        viewModelScope.launch {
            // snapshotFlow emits again whenever the read scroll offset changes, and collection
            // stops when viewModelScope is cancelled.
            snapshotFlow { uiState.listState.firstVisibleItemScrollOffset }
                .collect { calculateToolbarPosition(it) }
        }
    }

    // Moves the sort switch up together with the list, by at most 51 dp.
    private fun calculateToolbarPosition(newOffset: Int) {
        when (uiState.listState.firstVisibleItemIndex) {
            // Example at a density where 51 dp is 153 px: an offset of 100 gives -100, while 200
            // is capped to -153.
            0 -> uiState.sortSwitchOffset = -if (newOffset <= 51.dp.toIntPx()) newOffset else 51.dp.toIntPx()
            else -> uiState.sortSwitchOffset = -51.dp.toIntPx()
        }
    }

    override fun onScreenOpen() {
        if (firstOpen) {
            firstOpen = false
        } else {
            // Later opens reload so videos added or removed elsewhere show up.
            loadTimelapses()
        }
    }

    override fun onSortSwitchCLick() {
        // The flag is flipped before the branch, so the branches read the new value: true sorts
        // newest first and false oldest first, the same mapping loadTimelapses uses.
        uiState.isAscSort = uiState.isAscSort.not()

        when (true) {
            uiState.isAscSort -> uiState.timelapsesList.let { list ->
                if (list.size > 1) {
                    list.sortByDescending { it.timelapseInfo.creationDateTimeMillis }
                }
            }
            else -> uiState.timelapsesList.let { list ->
                if (list.size > 1) {
                    list.sortBy { it.timelapseInfo.creationDateTimeMillis }
                }
            }
        }
    }

    override fun onTimelapseClick(timelapse: TimelapseDomainModel) {
        // Changes only this model object before opening its preview.
        timelapse.isNew = false
        navigationSvc.navigate(
            ScreenRoute.TimelapsePreviewScreen.createDestination(
                id = timelapse.id
            )
        )
    }

    override fun onExperienceClick(experienceId: ExperienceId) {
        // If myStudioExperience is null, or it differs from the clicked id, the experience page
        // opens instead.
        appConfigSvc.myStudioExperience?.let { myStudioExpId ->
            if (myStudioExpId == experienceId) {
                // The matching experience is shown in the home screen's MyStudio tab, and the
                // method returns without opening the experience page.
                navigationSvc.replace(
                    route = ScreenRoute.HomeScreen,
                    navParams = HomeScreenNavParams(navigateToTab = BottomBarSvc.BottomBarTab.MyStudio)
                )

                return
            }
        }

        navigationSvc.navigate(
            route = ScreenRoute.ExpPage,
            navParams = ExpPageNavParams(experienceId = experienceId.rawValue, source = ExpPageSource.TimelapsesList)
        )
    }

    override fun onTimelapseDeleteClick(timelapse: TimelapseDomainModel) {
        timelapseToRemove = timelapse

        // Cancel has no action, so only Remove calls removeTimelapse.
        dialogBoxSvc.showRegularDialogBox(
            title = "TimelapsesDeleteTimelapseTitle".localized(),
            body = "TimelapsesDeleteTimelapseDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(text = "DialogBoxCancel".getLocalized()),
                DialogBoxButtonModel(
                    text = "DialogBoxRemove".getLocalized(),
                    color = DialogBoxButtonColor.Negative,
                    action = { removeTimelapse() }
                ),
            )
        )
    }

}
