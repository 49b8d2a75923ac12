/*
 * Holds the browse screen's observable state: loading and refresh flags, the item list,
 * search-field values, filter counts, and scroll state for a list and a grid. Most mutable
 * properties are snapshot state, so Compose recomposes readers when they are written. Derived
 * states turn the scroll position into the view-mode selector's offset and into matching toolbar
 * and background alphas. The scroll position comes from the list or grid state, chosen by
 * galleryMode. Dialog and bottom-bar services are injected through Koin, and user actions leave
 * through Listener.
 */
package com.solroro.studio.screens.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.screens.browse.components.FilterUIState
import com.solroro.studio.screens.browse.components.SuggestionsUIState
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BrowseUIState(val listener: Listener) : KoinComponent {
    /**
     * Both scroll states live here for the whole screen, but only the one selected by galleryMode
     * feeds the derived scroll values.
     */
    val galleryListState = LazyListState()
    val galleryGridState = LazyGridState()

    var refreshing by mutableStateOf(false)
    var showLoading by mutableStateOf(true)
    val items = mutableStateListOf<ExperienceListDomainModel.Item>()
    var galleryMode by mutableStateOf(false)
    var filterSelected by mutableStateOf(false)
    var viewCoroutineScope: CoroutineScope? by mutableStateOf(null)
    var filterScreenVisible by mutableStateOf(false)
    var showPartialResultsMessage by mutableStateOf(false)
    var viewModeSwitcherHeight by mutableStateOf(0.dp)
    var showNoResultsMessage by mutableStateOf(false)
    var showCrowns by mutableStateOf(false)

    val dialogBoxSvc: DialogBoxSvc by inject()
    val bottomBarSvc: BottomBarSvc by inject()
    /**
     * Koin's inject resolves bottomBarSvc lazily, so the service is first looked up when this
     * derived state is first evaluated.
     */
    val showBottomBar = derivedStateOf { bottomBarSvc.showBottomBar.value }

    val topRectHeight = 60.dp
    /**
     * Leaves 4dp beyond the top rectangle: 4dp + 60dp = 64dp of top content padding.
     */
    val contentPaddingTop = 4.dp + topRectHeight
    val itemsVerticalSpacing = 14.dp
    val horizontalPadding = 16.dp
    val gridSpacing = 13.dp

    /**
     * statusBarPadding is added to pixel values in viewModeSelectorYOffset, so it is held in
     * pixels, while statusBarPaddingDp is a Dp value.
     */
    var statusBarPadding by mutableStateOf(0)
    var statusBarPaddingDp by mutableStateOf(0.dp)

    var searchText by mutableStateOf(TextFieldValue(""))
    var isTextFieldFocused by mutableStateOf(false)
    var textFieldController = UI.TextFieldController()

    var filterSelectedCount by mutableIntStateOf(0)

    /**
     * galleryMode true reads the grid, false reads the list; the scroll-offset getter below uses
     * the same rule.
     */
    private val galleryFirstVisibleItemIndex: Int
        get() = if (galleryMode) {
            galleryGridState.firstVisibleItemIndex
        } else {
            galleryListState.firstVisibleItemIndex
        }

    private val galleryFirstVisibleItemScrollOffset: Int
        get() = if (galleryMode) {
            galleryGridState.firstVisibleItemScrollOffset
        } else {
            galleryListState.firstVisibleItemScrollOffset
        }

    /**
     * Converted to pixels once, when the state is created; it is the scroll distance over which
     * the toolbar fades in.
     */
    val scrollAnimationOffset = 20.dp.toPx()
    /**
     * While the first item is visible, the selector moves up with the content: statusBarPadding +
     * 60dp in px - scroll offset, e.g. 24 + 150 - 50 = 124. Past the first item it uses a fixed
     * -36dp.
     */
    val viewModeSelectorYOffset = derivedStateOf {
        if (galleryFirstVisibleItemIndex == 0) {
            statusBarPadding + topRectHeight.toIntPx() - galleryFirstVisibleItemScrollOffset
        } else -36.dp.toIntPx()
    }

    /**
     * Ramps with scroll inside the first item, offset / scrollAnimationOffset clamped to 0..1;
     * e.g. offset 25 with a 50px threshold gives 0.5. Past the first item it stays fully opaque.
     */
    val toolbarBackgroundAlpha = derivedStateOf {
        when {
            galleryFirstVisibleItemIndex == 0 -> {
                when {
                    galleryFirstVisibleItemScrollOffset > scrollAnimationOffset -> 1f
                    galleryFirstVisibleItemScrollOffset < 0f -> 0f
                    else -> minOf(1f, galleryFirstVisibleItemScrollOffset / scrollAnimationOffset)
                }
            }

            else -> 1f
        }
    }

    /**
     * The complement of the toolbar alpha, so the two always sum to 1 and the image fades out as
     * the toolbar fades in.
     */
    val backgroundImageAlpha = derivedStateOf {
        1f - toolbarBackgroundAlpha.value
    }

    var toolbarConfig by mutableStateOf(ToolbarConfig())

    /**
     * Callbacks the screen raises; the implementer also supplies filterUiState and
     * suggestionsUiState. The filter click modifier calls onFilterBtnClick, then
     * showDialogBoxWithContent.
     */
    interface Listener {
        fun onRefresh()
        fun onSearchButton()
        fun applySearch(text: String)
        fun onBackPress()
        fun onFilterBtnClick()
        fun onClearFilterClick()
        val filterUiState: FilterUIState
        fun onExperiencesTabClick()
        fun onGalleryTabClick()
        fun onFeedItemClick(item: ExperienceListDomainModel.Item)
        fun onBookmarkButtonClick(item: ExperienceListDomainModel.Item)
        fun onSearchTextChange(textFieldValue: TextFieldValue)
        fun onScreenVisible()
        fun setViewCoroutineScope(coroutineScope: CoroutineScope)
        fun showDialogBoxWithContent(content: @Composable () -> Unit)
        fun onTextFieldFocusChange(isFocused: Boolean)
        fun onTextFieldCloseClick()
        fun onTextFieldBackClick()
        val suggestionsUiState: SuggestionsUIState
    }
}
