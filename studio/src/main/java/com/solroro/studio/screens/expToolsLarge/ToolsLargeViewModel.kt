/*
 * Backs the large tools screen: a composable gets a view model tied to a navigation parameter id
 * and exposes its UI state. On construction the view model reads its nav params from the cache,
 * then loads paper backgrounds into the UI state and selects the requested index. The UI state
 * sends print and close clicks back through its Listener. Print downloads the selected background
 * as a PDF and shares it, while close pops navigation.
 */
package com.solroro.studio.screens.expToolsLarge

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.PaperBackground
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.HTTPSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.ToolsDataSvc
import com.solroro.studio.utils.toHttpUrl
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.core.component.inject

@Composable
fun getToolsLargeUIState(toolsLargeNavParamsId: ToolsLargeNavParams.Id) =
    viewModel<ToolsLargeViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            // viewModel returns the instance already held by the current ViewModelStoreOwner, so
            // this factory runs only when none exists yet, and a different id passed later is
            // ignored.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ToolsLargeViewModel(toolsLargeNavParamsId) as T
            }
        },
    ).uiState

private class ToolsLargeViewModel(
    val toolsLargeNavParamsId: ToolsLargeNavParams.Id,
) : BaseViewModel(), ToolsLargeUIState.Listener {

    /**
     * Built with this view model as its Listener, so UI events reach onPrintClick and
     * onCloseClick.
     */
    val uiState = ToolsLargeUIState(this)

    val cacheSvc: CacheSvc by inject()
    val navigationSvc: NavigationSvc by inject()
    val httpSvc: HTTPSvc by inject()
    val shareIntentSvc: ShareIntentSvc by inject()
    val toolsDataSvc: ToolsDataSvc by inject()

    /**
     * Runs during construction, which resolves cacheSvc immediately; a null result throws, so the
     * view model cannot be created without params.
     */
    val params = cacheSvc.removeData(toolsLargeNavParamsId, ToolsLargeNavParams::class.java)
        ?: error("CreationNavParamsId expected in cache")

    var expName: String? = null

    /**
     * Declared after params because initializers run in declaration order, so params is set before
     * loadExperience reads it.
     */
    init {
        loadExperience()
    }

    override fun onPrintClick() {
        // Assumes the selected entry is a PaperBackground, as loadExperience fills items only from
        // paperBackgrounds.
        val paperBg = uiState.items[uiState.selectedItemIndex] as PaperBackground

        viewModelScope.launch {
            try {
                uiState.loadingState = LoadingState.VisibleDimming(Color.Black.copy(alpha = 0.2f))
                // When expName is null, the shared file is named print.pdf.
                val file = httpSvc.downloadFile(
                    paperBg.file.toHttpUrl(),
                    "application/pdf",
                    "${expName ?: "print"}.pdf"
                )
                shareIntentSvc.shareFile(file, "application/pdf")
                uiState.loadingState = LoadingState.Hidden
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                uiState.loadingState = LoadingState.Hidden
                showGenericErrorDialogBox()
                e.printStackTrace()
            }
        }
    }

    override fun onCloseClick() {
        navigationSvc.pop()
    }

    fun loadExperience() {
        // Set before the asynchronous load so the UI knows its starting position;
        // selectedItemIndex is set only once items are filled.
        uiState.initialItemIndex = params.selectedIndex

        viewModelScope.launch {
            try {
                uiState.items.addAll(
                    toolsDataSvc.getToolsModel().paperBackgrounds
                )

                uiState.selectedItemIndex = params.selectedIndex
                uiState.loadingState = LoadingState.Hidden
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Wraps the cause with a label naming this view model, so it can be identified in
                // crash reports.
                FirebaseCrashlytics.getInstance().recordException(
                    Exception("UnknownErrorDialogBox. ToolsLargeViewModel", e)
                )
                showGenericErrorDialogBox()
                e.printStackTrace()
            }
        }
    }
}
