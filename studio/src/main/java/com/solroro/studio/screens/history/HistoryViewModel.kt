/*
 * Loads the history items once when constructed, wraps each one with a Compose state flag for its
 * bookmark status, and orders them by descending updatedTime. A scroll observer slides a sort
 * switch upward, up to 51 dp, as the first list item scrolls away. HistoryUIState forwards UI
 * callbacks here: opening an experience page, opening an instructor feed, flipping the sort order,
 * and toggling a bookmark. Bookmark toggles change the UI at once, call the bookmark service, undo
 * the change on failure, and then write the final state back to the history service.
 */
package com.solroro.studio.screens.history

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.HistoryDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.getLocalized
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

class HistoryViewModel : ViewModel(), HistoryUIState.Listener, KoinComponent {
    private val historyDataSvc: HistoryDataSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val bookmarksDataSvc: BookmarksDataSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()

    /**
     * Passing this view model as the listener routes every click reported by HistoryUIState back
     * into the handlers below.
     */
    val uiState = HistoryUIState(this@HistoryViewModel)

    /**
     * Set before a bookmark coroutine starts and cleared at its end, so taps on any row are
     * ignored while a request is running.
     */
    private var bookmarkRequestInProgress = false

    init {
        val dataItems = historyDataSvc.getHistoryItems()
        // Clearing first makes the list hold exactly what the history service returned, with no
        // leftover entries.
        uiState.items.clear()
        uiState.items.addAll(dataItems.map { historyItem ->
            HistoryItemHolder(historyItem, mutableStateOf(historyItem.isBookmarked))
        })

        if (uiState.items.size > 1) {
            uiState.items.sortByDescending { it.item.updatedTime }
        }

        setScrollListener()
    }

    private fun setScrollListener() {
        viewModelScope.launch {
            // snapshotFlow emits whenever the offset read inside it changes, and the collection
            // lives as long as viewModelScope.
            snapshotFlow { uiState.listState.firstVisibleItemScrollOffset }
                .collect { scrollState -> calculateToolbarPosition(scrollState) }
        }
    }

    /**
     * The offset moves with the scroll until it reaches 51 dp. For example, at density 2, a scroll
     * of 30 px gives -30 and a scroll of 150 px clamps to -102. Once the first item has left the
     * top of the list, the offset stays at -51 dp whatever the scroll value is.
     */
    private fun calculateToolbarPosition(currentScrollValue: Int) {
        if (uiState.listState.firstVisibleItemIndex != 0) {
            uiState.sortSwitchOffset = -51.dp.toIntPx()
            return
        }

        if (currentScrollValue <= 51f.dp.toIntPx()) {
            uiState.sortSwitchOffset = -1 * currentScrollValue
        } else
            uiState.sortSwitchOffset = -51f.dp.toIntPx()
    }

    /**
     * The index must be a valid position in uiState.items, or the lookup throws.
     */
    override fun onItemClick(index: Int) {
        val expPageNavParams = ExpPageNavParams(
            experienceId = uiState.items[index].item.experienceId.rawValue,
            eventId = null,
            source = ExpPageSource.History
        )
        navigationSvc.navigate(ScreenRoute.ExpPage, expPageNavParams)
    }

    override fun onSortSwitchCLick() {
        // When the flag turns true the list is sorted by descending updatedTime, the same order
        // used at load. When it turns false the list is sorted by ascending updatedTime.
        uiState.isAscSort = !uiState.isAscSort
        if (uiState.isAscSort) {
            if (uiState.items.size > 1) {
                uiState.items.sortByDescending { it.item.updatedTime }
            }
        } else {
            if (uiState.items.size > 1) {
                uiState.items.sortBy { it.item.updatedTime }
            }
        }
    }

    override fun onInstructorClick(index: Int) {
        val navParams = ExpFeedNavParams(
            ExpFeedRequestType.Instructor,
            false,
            feedTitle = uiState.items[index].item.instructorName ,
            instructorId = uiState.items[index].item.instructorId.rawValue,
        )
        navigationSvc.navigate(ScreenRoute.ExpFeed, navParams)
    }

    override fun onBookmarkClick(index: Int) {
        val uiItem = uiState.items[index]
        val item = uiItem.item
        // The login check comes before the in-progress guard, so a logged-out user sees the dialog
        // without taking the flag.
        if (!authenticationSvc.isUserLoggedIn()) {
            dialogBoxSvc.showUnAuthenticatedBookmarkDialogBox()
            return
        }
        if (bookmarkRequestInProgress) return
        bookmarkRequestInProgress = true
        viewModelScope.launch {
            // Toggle right away; reverted below if the request fails
            uiItem.isBookmarked.value = !uiItem.isBookmarked.value
            // The item's own field is flipped along with the Compose state so the two stay equal.
            // Its new value decides whether the request adds or removes the bookmark.
            item.isBookmarked = !item.isBookmarked
            val result = if (item.isBookmarked) {
                bookmarksDataSvc.addBookmark(item.experienceId.rawValue, item.experienceName, "History")
            } else {
                bookmarksDataSvc.removeBookmark(
                    item.experienceId.rawValue,
                    item.experienceName,
                    "History"
                )
            }

            if (result) {
                if (item.isBookmarked) {
                    // onBookmarkAdded is called only after a successful add, never after a
                    // removal.
                    bookmarksDataSvc.onBookmarkAdded()
                }
                snackBarSvc.showSnackBar(
                    getLocalized(if (item.isBookmarked) "BookmarksAddedSuccessfully" else "BookmarksRemovedSuccessfully"),
                    SnackbarPosition.Low
                )
            } else {
                // The message is chosen before the revert, so it names the action that was
                // attempted.
                snackBarSvc.showSnackBar(
                    getLocalized(if (item.isBookmarked) "BookmarksAddError" else "BookmarksRemoveError"),
                    SnackbarPosition.Low
                )
                item.isBookmarked = !item.isBookmarked
                uiItem.isBookmarked.value = !uiItem.isBookmarked.value
            }

            // This runs after both success and failure, so the history store receives whichever
            // bookmark value remains.
            historyDataSvc.updateBookmark(item.experienceId, item.isBookmarked)
            bookmarkRequestInProgress = false
        }
    }
}

/**
 * Returns the uiState of the HistoryViewModel that viewModel() provides for the current
 * composition's ViewModelStoreOwner.
 */
@Composable
fun getHistoryUIState(): HistoryUIState = viewModel<HistoryViewModel>().uiState
