/*
 * Drives the browse screen by fetching pages of experiences from the filter service into
 * BrowseUIState's items. It starts over at page one whenever the search text, the selected filters
 * or the experiences/gallery mode changes, and appends the next page when the list or grid scrolls
 * near its end. FilterUIState and SuggestionsUIState call back into it as listeners, and one
 * filter config load supplies both the filter dialog and the suggestion chips. lastSearch,
 * currentFilter and initialFilter remember what was last applied, so repeated actions can skip a
 * refetch. The gallery/experiences choice is saved to local data and restored on creation.
 */
package com.solroro.studio.screens.browse

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.ExperienceFilterButtonDomainModel
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.screens.browse.components.FilterUIState
import com.solroro.studio.screens.browse.components.SuggestionsUIState
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.FilterExperiencesDataSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.PagingLoader
import com.solroro.studio.utils.compose.collectLastVisibleIndexIn
import com.solroro.studio.utils.getLocalized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import okhttp3.internal.toImmutableList
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Implements the listener interfaces of the screen, filter and suggestion states, so all their
 * user events land here.
 */
class BrowseViewModel : ViewModel(), KoinComponent, BrowseUIState.Listener, FilterUIState.Listener,
    SuggestionsUIState.Listener {
    private val filterExperiencesDataSvc: FilterExperiencesDataSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val bookmarksDataSvc: BookmarksDataSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()
    /**
     * One flag for every item, so a second bookmark tap on any card is ignored until the first
     * request finishes.
     */
    private var bookmarkRequestInProgress = false
    /**
     * With a threshold of 3 and 20 items, the next page starts loading once the last visible index
     * reaches 16 (16 + 1 + 3 = 20). A threshold of 0 waits for index 19, the last item.
     */
    private val scrollThreshold = if (Globals.devMode) 0 else 3
    /**
     * The search text last sent to the feed. It starts empty, like the field, so submitting
     * unchanged text causes no refetch.
     */
    private var lastSearch = ""
    /**
     * Null means no filter button is selected; the value is passed as is to getFeed.
     */
    private var currentFilter : HashMap<String, List<JsonElement>>? = null
    /**
     * Snapshot taken when the filter dialog opens. HashMap equality compares contents, so
     * reopening and closing with the same selections does not refetch.
     */
    private var initialFilter : HashMap<String, List<JsonElement>>? = null
    val uiState = BrowseUIState(this)
    override val filterUiState = FilterUIState(this)
    override val suggestionsUiState = SuggestionsUIState(this, uiState.topRectHeight)
    private val pagingLoader = PagingLoader(viewModelScope)



    /**
     * Gallery mode is restored before the first load so that the first page is requested with the
     * matching artworks flag; the cache is cleared before that fetch.
     */
    init {
        if (localDataSvc.getBoolean(LocalDataKey.BrowseModeGalleryByDefault)) uiState.galleryMode = true
        filterExperiencesDataSvc.clearCache()
        viewModelScope.launch { uiState.showCrowns = authenticationSvc.showCrowns()}
        loadMoreItems(refresh = true)
        setupMoreItemsListener()
        loadFilterConfig()
    }

    /**
     * Replaces the suggestion items with those from the config. A null config leaves the
     * suggestions empty and the filter dialog without filters.
     */
    private fun loadFilterConfig() {
        viewModelScope.launch {
            val filterConfig = filterExperiencesDataSvc.getFilterConfig()
            filterUiState.filterConfig = filterConfig
            suggestionsUiState.suggestionsItems.clear()
            suggestionsUiState.suggestionsItems.addAll(
                filterConfig?.suggestions ?: listOf()
            )
            Log.v("askjdsahd", "${suggestionsUiState.suggestionsItems.size}")
        }
    }


    /**
     * The list and the grid each report their last visible index, and either one can request the
     * next page; force keeps its default of true.
     */
    private fun setupMoreItemsListener() {
        uiState.galleryListState.collectLastVisibleIndexIn(viewModelScope,{ index ->
            if (((index + 1) + scrollThreshold) >= uiState.items.size) {
                loadMoreItems(refresh = false)
            }
        })

        uiState.galleryGridState.collectLastVisibleIndexIn(viewModelScope,{ index ->
            if (((index + 1) + scrollThreshold) >= uiState.items.size) {
                loadMoreItems(refresh = false)
            }
        })
    }

    /**
     * The job gets the page to fetch from PagingLoader, and the loader's return value is what
     * refreshFeed checks to set the refreshing flag.
     */
    private fun loadMoreItems(force : Boolean = true,refresh: Boolean) = pagingLoader.launchLoadMoreItemsJob(force,refresh) { pagingConfig ->
        if (refresh) {
            uiState.showNoResultsMessage = false
            uiState.showPartialResultsMessage = false
        }

        // A refresh starts from an empty list; otherwise the current items are copied. For
        // example, 20 shown items plus a 20-item page become 40.
        val items = if (refresh) mutableListOf() else uiState.items.toMutableList()
        val feed = filterExperiencesDataSvc.getFeed(
            page = pagingConfig.currentPage,
            filter = currentFilter,
            search = uiState.searchText.text.trim(),
            artworks = uiState.galleryMode
        )
        // Set on every page, so the most recent response decides whether the partial-results
        // notice shows.
        uiState.showPartialResultsMessage = feed.isAlternative
        val itemData = feed.experiences
        Log.v("browse_test","uiState.galleryMode: ${uiState.galleryMode}")
        items.addAll(itemData)
        updatePage(itemData.size, feed.hasMore)

        // The items are swapped in one clear-and-add after the fetch, so the old list stays
        // visible while the request runs.
        uiState.items.clear()
        uiState.items.addAll(items)
        uiState.showLoading = false
        uiState.refreshing = false
        // The notice is based on the total list, so an empty later page never shows it.
        uiState.showNoResultsMessage = uiState.items.size == 0
        // The scroll to the top runs in the view's scope; it is skipped while
        // setViewCoroutineScope has not been called.
        if (refresh) {
            uiState.viewCoroutineScope?.launch {
                if(uiState.galleryMode) uiState.galleryGridState.scrollToItem(0)
                else uiState.galleryListState.scrollToItem(0)
            }
        }}


    /**
     * Flattens the values of every selected button per category. For example, selected buttons
     * with values [1] and [2, 3] give category → [1, 2, 3]. Categories with nothing selected are
     * left out, and an empty result becomes null.
     */
    private fun buildFilterObject(): HashMap<String, List<JsonElement>>? {
        val filterObject = HashMap<String, List<JsonElement>>()
        filterUiState.filterConfig?.filters?.let { filters ->
            filters.forEach { entry ->
                val selected = entry.value.filter { it.selected }
                val values = mutableListOf<JsonElement>()
                selected.forEach { values.addAll(it.values) }
                if (selected.isNotEmpty()) filterObject[entry.key] = values.toImmutableList()
            }
        }
        uiState.filterSelected = filterObject.isNotEmpty()
        return if (filterObject.isEmpty()) null else filterObject
    }



    /**
     * The refreshing indicator turns on only when loadMoreItems reports true.
     */
    private fun refreshFeed(force : Boolean) {
        if(loadMoreItems(force, refresh = true)) uiState.refreshing = true
    }


    /**
     * Focus is always cleared, even when the text matches the last search. An empty text still
     * refetches if it differs, which removes the search. predefined is true only for suggestion
     * taps.
     */
    private fun applySearch(predefined : Boolean) {
        uiState.textFieldController.clearFocus?.invoke()
        if (uiState.searchText.text == lastSearch) return
        if(uiState.searchText.text != "") analyticsSvc.log(
            CPXAnalyticsEvent.screen_browse.exp_free_text_search(predefined)
        )
        lastSearch = uiState.searchText.text
        uiState.showLoading = true
        refreshFeed(true)
    }



    /**
     * Runs when the dialog hides. It logs every selected category:name pair even if nothing
     * changed, but refetches only when the filter differs from the snapshot or force is set.
     */
    private fun applyFeedFilter(force: Boolean = false) {
        uiState.filterScreenVisible = false
        currentFilter = buildFilterObject()
        val appliedFiltersList = mutableListOf<String>()
        filterUiState.filterConfig?.let { config ->
            config.filters?.forEach { filterState ->
                filterState.value.forEach { filter ->
                    if (filter.selected) {
                        appliedFiltersList.add("${filterState.key}:${filter.name}")
                    }
                }
            }
        }
        if (appliedFiltersList.isNotEmpty()) analyticsSvc.log(
            CPXAnalyticsEvent.screen_browse.exps_browse_filter(appliedFiltersList)
        )
        if (initialFilter != currentFilter || force) {
            uiState.showLoading = true
            refreshFeed(true)
        }
    }

    /**
     * Items are cleared first so that the previous mode's cards are not shown under the new mode
     * while the reload runs.
     */
    private fun onViewModeChange() {
        uiState.galleryMode = !uiState.galleryMode
        uiState.items.clear()
        uiState.showLoading = true
        analyticsSvc.log(CPXAnalyticsEvent.screen_browse.browse_toggle_view(if(uiState.galleryMode) "Gallery" else "Experience"))
        localDataSvc.saveBoolean(LocalDataKey.BrowseModeGalleryByDefault,uiState.galleryMode)
        viewModelScope.launch {
            refreshFeed(true)
        }

    }

    /**
     * Always switches to experiences mode; modeChanged is true when the screen was in gallery
     * mode. In that case, if the text equals lastSearch, applySearch(false) would return early, so
     * the feed is refreshed directly to load experiences.
     */
    override fun applySearch(text: String) {
        val modeChanged = uiState.galleryMode
        uiState.galleryMode = false
        uiState.searchText = TextFieldValue(text)
        if (modeChanged) {
            uiState.items.clear()
            uiState.showLoading = true
        }
        if (modeChanged && text == lastSearch) {
            uiState.textFieldController.clearFocus?.invoke()
            refreshFeed(true)
        } else applySearch(false)
    }


    /**
     * Guests get a dialog and no request. For logged-in users the flag is toggled optimistically,
     * and the snackbar text follows the new state.
     */
    override fun onBookmarkButtonClick(item: ExperienceListDomainModel.Item) {
        if(!authenticationSvc.isUserLoggedIn()) {
            dialogBoxSvc.showUnAuthenticatedBookmarkDialogBox()
            return
        }
        if (bookmarkRequestInProgress) return
        bookmarkRequestInProgress = true
        viewModelScope.launch {
            item.isBookmarked = !item.isBookmarked
            val success = if(!item.isBookmarked) bookmarksDataSvc.removeBookmark(
                item.id.rawValue,
                item.name,
                "BrowseExperience"
            ) else bookmarksDataSvc.addBookmark(item.id.rawValue, item.name, "BrowseExperience")
            if (success) {
                if (item.isBookmarked) bookmarksDataSvc.onBookmarkAdded()
                snackBarSvc.showSnackBar(
                    getLocalized(if (item.isBookmarked) "BookmarksAddedSuccessfully" else "BookmarksRemovedSuccessfully"), SnackbarPosition.High
                )
            } else {
                snackBarSvc.showSnackBar(
                    getLocalized(if (item.isBookmarked) "BookmarksAddError" else "BookmarksRemoveError"), SnackbarPosition.High
                )
                // Reverts the optimistic toggle so the icon matches the server again.
                item.isBookmarked = !item.isBookmarked
            }
            bookmarkRequestInProgress = false
        }
    }

    override fun onScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_browse.screen_browse_open())
    }

    override fun onFilterBtnClick() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_browse.btn_browse_filter())
    }

    override fun onSearchButton() {
        applySearch(false)
    }

    /**
     * The page source records which mode the item was opened from.
     */
    override fun onFeedItemClick(item: ExperienceListDomainModel.Item) {
        navigationSvc.navigate(
            ScreenRoute.ExpPage,
            ExpPageNavParams(
                experienceId = item.id.rawValue,
                source = if(uiState.galleryMode) ExpPageSource.BrowseGallery else ExpPageSource.BrowseExperience
            )
        )

    }

    /**
     * Tapping the tab that is already active does nothing, so there is no reload.
     */
    override fun onExperiencesTabClick() {
        if (uiState.galleryMode) onViewModeChange()

    }

    override fun onGalleryTabClick() {
        if (!uiState.galleryMode) onViewModeChange()

    }

    /**
     * Pull-to-refresh passes force = false, leaving it to PagingLoader whether to run.
     */
    override fun onRefresh() {
        refreshFeed(force = false)
    }

    /**
     * Takes the filter snapshot before showing the dialog; the onHide callback then compares
     * against it.
     */
    override fun showDialogBoxWithContent(content: @Composable () -> Unit) {
        uiState.filterScreenVisible = true
        initialFilter = currentFilter
        dialogBoxSvc.showDialogBox(
            content = content,
            topPadding = toolbarHeight,
            onHide = {
                applyFeedFilter()
            },
            backgroundColor = AppColor.filterDialogBoxBackground
        )
    }

    /**
     * Forced, so the feed reloads even when the cleared filter equals the snapshot.
     */
    override fun onClearFilterClick() {
        onClearAllClick()
        applyFeedFilter(true)
    }

    /**
     * Close and Apply both only hide the dialog; neither applies the filter directly.
     */
    override fun onCloseClick() {
        dialogBoxSvc.forceHideDialogBox()
    }

    /**
     * Only resets selections and counters; the feed is reloaded when the filter is applied.
     */
    override fun onClearAllClick() {
        //Clear experience filter
        filterUiState.filterConfig?.resetSelections()
        uiState.filterSelected = false
        uiState.filterSelectedCount = 0
    }

    override fun onApplyClick() {
        dialogBoxSvc.forceHideDialogBox()
    }

    /**
     * The count follows each toggle: +1 on select, −1 on deselect.
     */
    override fun onFilterButtonClick(filter: ExperienceFilterButtonDomainModel) {
        filter.selected = !filter.selected
        if (filter.selected) uiState.filterSelectedCount += 1
        else uiState.filterSelectedCount -= 1
    }


    override fun onSearchTextChange(textFieldValue: TextFieldValue) {
        uiState.searchText = textFieldValue
    }

    override fun onTextFieldFocusChange(isFocused: Boolean) {
        uiState.isTextFieldFocused = isFocused
    }

    /**
     * While the search field has focus, back clears the search; otherwise it goes to the Home tab.
     */
    override fun onBackPress() {
        if (uiState.isTextFieldFocused) onTextFieldBackClick()
        else bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Home,false)
    }

    override fun setViewCoroutineScope(coroutineScope: CoroutineScope) {
        uiState.viewCoroutineScope = coroutineScope
    }

    /**
     * Refetches only if a non-empty search had been applied. Unlike applySearch, it does not turn
     * on the loading indicator.
     */
    override fun onTextFieldBackClick() {
        uiState.searchText = TextFieldValue("")
        uiState.textFieldController.clearFocus?.invoke()
        if (uiState.searchText.text == lastSearch) return
        lastSearch = uiState.searchText.text
        refreshFeed(true)
    }

    /**
     * Clears only the text; the feed keeps the last search until the user submits again.
     */
    override fun onTextFieldCloseClick() {
        uiState.searchText = TextFieldValue("")
    }

    /**
     * Puts the cursor at the end of the suggestion text, and marks the search as predefined for
     * analytics.
     */
    override fun onSuggestionTap(text: String) {
        uiState.searchText = TextFieldValue(text, selection = TextRange(text.length))
        applySearch(true)
    }

    
}

/**
 * Gives composables the uiState of the BrowseViewModel scoped to the current ViewModelStoreOwner.
 */
@Composable
fun getBrowseUIState(): BrowseUIState = viewModel<BrowseViewModel>().uiState
