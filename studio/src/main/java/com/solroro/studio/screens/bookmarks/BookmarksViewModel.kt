/*
 * Drives the bookmarks feed: a view model that fills one ExpFeedUIState with pages of bookmarked
 * experiences from BookmarksDataSvc and answers that state's listener callbacks. Opening the
 * screen starts a refresh load, scrolling near the grid's end appends a page, and pull-to-refresh
 * or the error dialog's retry reload from scratch. Every load goes through one PagingLoader, which
 * reports whether a job launched and supplies the page to fetch.
 */
package com.solroro.studio.screens.bookmarks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.expFeed.ExpFeedUIState
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.PagingLoader
import com.solroro.studio.utils.compose.collectLastVisibleIndexIn
import com.solroro.studio.utils.getLocalized
import org.koin.core.component.inject
import java.util.concurrent.CancellationException
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

internal class BookmarksViewModel: BaseViewModel(), ExpFeedUIState.Listener {
    val navigationSvc: NavigationSvc by inject()
    val bookmarksDataSvc: BookmarksDataSvc by inject()
    val analyticsSvc: AnalyticsSvc by inject()

    /**
     * Extra rows of lookahead before the end; in dev mode loading waits until the last item is
     * visible.
     */
    val scrollThreshold = if (Globals.devMode) 0 else 2

    /**
     * Passes itself as the state's listener, so the feed callbacks below arrive here.
     */
    var uiState by mutableStateOf(ExpFeedUIState(this, true))
    var pagingLoader = PagingLoader(viewModelScope)

    init {
        uiState.toolbarTitle = ToolbarConfig.Title.Text("BookmarksTitle".getLocalized())
        setupMoreItemsListener()
    }

    fun setupMoreItemsListener() {
        uiState.gridState.collectLastVisibleIndexIn(viewModelScope) { index ->
            if ((index + 1 + scrollThreshold) >= uiState.expFeedItems.size) {
                loadMoreItems(refresh = false)
            }
        }
    }

    /**
     * @return whether a loading job is launched.
     */
    fun loadMoreItems(force: Boolean = true, refresh: Boolean = false): Boolean {
        return pagingLoader.launchLoadMoreItemsJob(force, refresh) { params ->
            val items = if (refresh) mutableListOf() else uiState.expFeedItems.toMutableList()

            try {
                bookmarksDataSvc
                    .getBookmarksFeed(params.currentPage)
                    ?.experiences
                    ?.map { ExpFeedUIState.ItemUIState(it) }
                    ?.let {
                        items.addAll(it)
                        // Runs only when the response and its experiences are non-null.
                        updatePage(it.size)
                    }
            }
            catch(e: Exception) {
                // Cancelled jobs are not shown as errors; the stack trace is printed in both
                // cases.
                if (e !is CancellationException && e.cause !is CancellationException)
                    showRetryableErrorDialogBox(::retryFeedLoading)
                e.printStackTrace()
            }
            // Runs after success or failure: a failed append keeps the old items, while a failed
            // refresh leaves the list empty.
            uiState.expFeedItems.clear()
            uiState.expFeedItems.addAll(items)

            // These flags are reset after every attempt, whichever caller set them.
            uiState.apply {
                showLoading = false
                refreshing = false
                contentLoaded = true
            }
        }
    }

    private fun retryFeedLoading() {
        if(loadMoreItems(true, true))
            uiState.showLoading = true
    }

    override fun onFeedItemClick(itemState: ExpFeedUIState.ItemUIState) {
        val model = ExpPageNavParams(itemState.item.id.rawValue, source = ExpPageSource.Bookmarks)
        navigationSvc.navigate(ScreenRoute.ExpPage, model)
    }

    override fun onSubscribeRibbonClick() {}

    override fun onRefresh() {
        if(loadMoreItems(force = false, refresh = true))
            uiState.refreshing = true
    }

    override fun onScreenOpen() {
        loadMoreItems(refresh = true)
        bookmarksDataSvc.onBookmarkScreenOpen()
        analyticsSvc.log(CPXAnalyticsEvent.screen_bookmarks.screen_bookmarks_open())
    }

    override fun onScreenVisible() {}
}

internal val bookmarksUIState: ExpFeedUIState
    /**
     * Returns the state of the BookmarksViewModel that viewModel() resolves for the current
     * composition's owner.
     */
    @Composable get() = viewModel<BookmarksViewModel>().uiState
