/*
 * Loads a tools model into Compose state and turns the screen's taps into navigation. The view
 * model injects a navigation service and a data service, and starts loading once at creation. Each
 * result replaces the state through copy. A composable entry point builds the view model with its
 * own factory and returns its current state.
 */
package com.solroro.studio.screens.expTools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ToolsDataSvc
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

private class ToolsViewModel : BaseViewModel(), ToolsUIState.Listener {

    val navigationSvc: NavigationSvc by inject()
    val toolsDataSvc: ToolsDataSvc by inject()

    /**
     * Every update swaps in a new copy, so Compose sees the change; the state holds this view
     * model as its listener.
     */
    var uiState by mutableStateOf(
        ToolsUIState(
            title = "ScreenTitlePrintDrawingSurface".localized,
            listener = this,
        )
    )

    init {
        loadModel()
    }

    override fun onToolItemClick(index: Int) {
        navigateLarge(index)
    }

    override fun onPaperBackgroundClick(index: Int) {
        navigateLarge(index)
    }

    /**
     * Item taps and paper-background taps both pass their index unchanged, so the larger screen
     * cannot tell which list was tapped.
     */
    fun navigateLarge(selectedIndex: Int) {
        val navParams = ToolsLargeNavParams(
            selectedIndex = selectedIndex,
        )
        navigationSvc.navigate(ScreenRoute.ExpToolsLarge, navParams)
    }

    fun loadModel() {
        viewModelScope.launch {
            try {
                val model = toolsDataSvc.getToolsModel()
                uiState = uiState.copy(
                    toolsModel = model,
                    showLoading = false
                )
            } catch (exception: Exception) {
                // On failure toolsModel keeps its earlier value; only showLoading changes after
                // the error is recorded and the dialog shown.
                FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. ToolsViewModel", exception))
                showGenericErrorDialogBox()
                exception.printStackTrace()
                uiState = uiState.copy(
                    showLoading = false
                )
            }
        }
    }
}

/**
 * ToolsViewModel is private to this file, so the factory builds it here.
 */
@Composable
fun getToolsUIState(): ToolsUIState = viewModel<ToolsViewModel>(factory = object : ViewModelProvider.NewInstanceFactory() {
    // The cast is unchecked because create always returns ToolsViewModel, whatever modelClass asks
    // for.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ToolsViewModel() as T
}).uiState
