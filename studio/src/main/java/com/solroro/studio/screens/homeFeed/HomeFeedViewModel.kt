/*
 * Drives the home feed screen: the view model builds the tab strip, keeps one list state per tab
 * and slides the toolbar with scrolling. On creation it copies the params scope into the UI state,
 * loads the tabs and watches the current list's scroll offset. Strip taps and the home button go
 * through scrollToPage, which swaps the page behind a fading overlay, while pager-reported changes
 * go through onPagerCurrentPageUpdated. Both reach currentPageUpdated, which saves the feed id and
 * scrolls the new page to top. Screen open and close set and clear the bottom bar handler.
 */
package com.solroro.studio.screens.homeFeed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.solroro.studio.R
import com.solroro.studio.components.rateApp.PopupButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.screens.catFeed.components.HomeFeedStripItemModel
import com.solroro.studio.screens.catFeed.components.HomeFeedStripUIState
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.CatFeedDataSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.NotificationsSvc
import com.solroro.studio.services.PopupSvc
import com.solroro.studio.services.RateAppSvc
import com.solroro.studio.services.ShareMembershipPopupSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.animateScrollAndCentralizeItem
import com.solroro.studio.utils.localized
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The factory runs only when no view model exists yet for the current owner, so params passed on
 * later calls are ignored.
 */
@Composable
fun getHomeFeedUIState(params: HomeFeedParams): HomeFeedUIState {
    val viewModel: HomeFeedViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return HomeFeedViewModel(params) as T
            }
        }
    )

    return viewModel.uiState
}

class HomeFeedViewModel(val params: HomeFeedParams) :
    ViewModel(),
    HomeFeedStripUIState.Listener,
    HomeFeedUIState.Listener,
    KoinComponent {

    val uiState = HomeFeedUIState(this)
    private val homeFeedStripUiState = HomeFeedStripUIState(this)

    private val localDataSvc: LocalDataSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val catFeedDataSvc: CatFeedDataSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val notificationSvc: NotificationsSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()
    private val rateAppSvc: RateAppSvc by inject()
    private val popupSvc: PopupSvc by inject()
    private val shareMembershipPopupSvc: ShareMembershipPopupSvc by inject()
    private val navigationSvc: NavigationSvc by inject()


    /**
     * Offset and first item index from the previous scroll event, the baseline each new offset is
     * compared with.
     */
    private var lastScrollOffset = 0
    private var lastScrollFirstItemIndex = 0

    init {
        // Scroll resets, page swaps and strip centering launch in this scope; tab loading and the
        // scroll listener use viewModelScope.
        uiState.coroutineScope = params.coroutineScope
        prepareHomeFeed()
        setScrollListener()
    }

    private fun setScrollListener() {
        lastScrollOffset = uiState.listState.firstVisibleItemScrollOffset
        lastScrollFirstItemIndex = uiState.listState.firstVisibleItemIndex

        viewModelScope.launch {
            // The block reads listState, which reads currentPageIndex, so the flow follows the
            // current page's list as well as its offset.
            snapshotFlow { uiState.listState.firstVisibleItemScrollOffset }
                .collect { newOffset ->
                    calculateToolbarPosition(newOffset)
                }
        }
    }

    fun calculateToolbarPosition(newOffset: Int) {
        // Offsets of different items can't be compared, so a delta is applied only within the same
        // first item; otherwise just the baseline moves.
        if (uiState.listState.firstVisibleItemIndex == lastScrollFirstItemIndex) {
            // Scrolling down raises the offset and pushes the toolbar up; for example,
            // toolbarOffsetY 0, last 100 and new 130 give -30, then it is clamped to between
            // minimumToolbarScrollOffset and 0.
            val newToolbarOffset = uiState.toolbarOffsetY + lastScrollOffset - newOffset
            uiState.toolbarOffsetY =
                maxOf(minOf(0, newToolbarOffset), uiState.minimumToolbarScrollOffset)
        }

        lastScrollOffset = newOffset
        lastScrollFirstItemIndex = uiState.listState.firstVisibleItemIndex
    }

    private fun prepareHomeFeed() {
        homeFeedStripUiState.items.clear()

        homeFeedStripUiState.items.add(
            HomeFeedStripItemModel(
                text = "CategoryFeedHomeTab".localized,
                feedId = appConfigSvc.getHomeCatFeedId().rawValue
            )
        )

        viewModelScope.launch {
            try {
                // A failure is printed and leaves only the home tab, and the code after the catch
                // still runs.
                val homeFeedStripCatFeed =
                    catFeedDataSvc.getFeed(appConfigSvc.getHomeFeedStripId(), 0)
                homeFeedStripUiState.items.addAll(
                    homeFeedStripCatFeed.feedItems.filter {
                        // Only Feed-type items become tabs; one with no catFeedId gets an empty
                        // feed id.
                        it.type == CatFeedItemDomainModel.ItemType.Feed
                    }.map {
                        HomeFeedStripItemModel(
                            text = it.name,
                            feedId = it.catFeedId?.rawValue ?: ""
                        )
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // listStates already holds one state, so one is added per tab after the home tab; for
            // example, 4 tabs add 3 states for 4 in total.
            val count = homeFeedStripUiState.items.size - 1
            (0 until count).map {
                uiState.listStates.add(LazyListState())
            }

            // Runs after tabs and list states exist, so the found index has a list; an unknown
            // feed id is ignored.
            if (params.feedToNavigate != null) {
                val index =
                    homeFeedStripUiState.items.indexOfFirst { it.feedId == params.feedToNavigate }
                if (index != -1) {
                    onHomeStripItemClick(index)
                }
            }
        }
    }

    private fun scrollToTop(animate: Boolean = false) {
        uiState.coroutineScope?.launch {
            if (animate) {
                uiState.listState.animateScrollToItem(0)
            } else {
                uiState.listState.scrollToItem(0)
            }
            // Shows the toolbar again, and calculateToolbarPosition(0) resets the baseline to the
            // top so the next scroll gives a correct delta.
            uiState.toolbarOffsetY = 0
            calculateToolbarPosition(0)
        }
    }


    private fun currentPageUpdated(newIndex: Int) {
        if (newIndex == uiState.currentPageIndex) return

        localDataSvc.saveString(
            LocalDataKey.CurrentHomeFeedId,
            homeFeedStripUiState.items[newIndex].feedId ?: ""
        )
        // Set before scrollToTop, so its listState resolves to the new page's list.
        uiState.currentPageIndex = newIndex

        scrollToTop()
    }

    private fun scrollToPage(page: Int) {
        // Choosing the shown page again scrolls it to top with animation instead of switching.
        if (page == uiState.currentPageIndex) {
            scrollToTop(animate = true)
            return
        }

        // With no scope set nothing happens; otherwise the page is swapped while the overlay is
        // opaque, with a 500 ms linear fade in, the swap, then a 500 ms fade out.
        uiState.coroutineScope?.let {
            it.launch {
                uiState.fadeOverlayAlpha.animateTo(1f, tween(500, easing = LinearEasing))

                homeFeedStripUiState.selectedItemIndex = page
                uiState.pageToScroll = page
                uiState.pageAnimationTrigger = !uiState.pageAnimationTrigger
                currentPageUpdated(page)

                uiState.fadeOverlayAlpha.animateTo(0f, tween(500, easing = LinearEasing))
            }
        }
    }

    /**
     * A second tap on the home button goes to the first tab, or scrolls it to top if it is already
     * shown.
     */
    fun onHomeBtnSecondClick() = scrollToPage(0)

    private fun tryShowShareMembershipPopup() {
        if (shareMembershipPopupSvc.shouldShowPopup()) {
            // Members get an invite button and a later button; others get one acknowledgement
            // button.
            popupSvc.show(
                title = "ShareMembershipPopupTitle".localized,
                body = if (authenticationSvc.isMembershipActive()) {
                    "ShareMembershipMemberPopupDescription".localized()
                } else {
                    "ShareMembershipNonMemberPopupDescription".localized()
                },
                buttons =
                    if (authenticationSvc.isMembershipActive()) {
                        listOf(
                            PopupButtonModel(
                                text = "ShareMembershipPopupInviteNow".localized,
                                color = AppColor.accent1,
                                buttonWidth = 120.dp,
                                autoClose = true,
                                action = {
                                    if (authenticationSvc.isMembershipActive()) {
                                        showShareMembershipScreen()
                                    }
                                }
                            ),
                            PopupButtonModel(
                                text = "ShareMembershipPopupLater".localized,
                                color = AppColor.accent2,
                                buttonWidth = 120.dp,
                                autoClose = true,
                                action = { }
                            )
                        )
                    } else {
                        listOf(
                            PopupButtonModel(
                                text = "GotItCamelCase".localized,
                                color = AppColor.accent1,
                                buttonWidth = 122.dp,
                                autoClose = true,
                                action = { }
                            )
                        )
                    },
                background = R.drawable.share_membership_popup
            )

            localDataSvc.saveBoolean(LocalDataKey.ShareMembershipPopupShowed, true)
        }
    }

    private fun showShareMembershipScreen() {
        navigationSvc.navigate(
            ScreenRoute.ShareMembership,
            ShareMembershipNavParams(
                subscribeFlowToolbar = false
            )
        )
    }

    //HomeFeedStripUIState + HomeFeedStripListener

    override fun onHomeStripItemClick(index: Int) {
        scrollToPage(index)
    }

    /**
     * Marks the tab selected at once and, when a scope is set, animates the strip to centre it.
     */
    override fun animateStripToItem(index: Int) {
        homeFeedStripUiState.selectedItemIndex = index
        uiState.coroutineScope?.let {
            homeFeedStripUiState.listState.animateScrollAndCentralizeItem(
                index = index,
                scope = it,
                animate = true
            )
        }
    }

    //HomeFeedUIState + Listener

    override val homeFeedStripUIState: HomeFeedStripUIState
        get() = homeFeedStripUiState

    /**
     * Saves and scrolls the new page, keeps pageToScroll in step with the pager and centres the
     * strip through the strip's listener.
     */
    override fun onPagerCurrentPageUpdated(page: Int) {
        currentPageUpdated(page)
        uiState.pageToScroll = page
        homeFeedStripUiState.listener.animateStripToItem(page)
    }

    override fun onBookmarkClick() {
        // Does nothing when the toolbar controller has no bookmark callback.
        uiState.catFeedToolBarController.bookmarkAdded?.invoke()
    }

    override fun onScreenOpen() {
        // The share popup is tried only when the review flow was not shown, so one open shows at
        // most one of the two.
        if (!rateAppSvc.tryToShowInAppReviewFlow()) {
            tryShowShareMembershipPopup()
        }

        // Cleared in onScreenClose so the bottom bar stops calling into a closed screen.
        bottomBarSvc.onHomeBtnSecondClick = {
            onHomeBtnSecondClick()
        }

        if (authenticationSvc.isUserLoggedIn()) {
            viewModelScope.launch {
                notificationSvc.registerFCMToken()
            }
        }
    }

    override fun onScreenClose() {
        bottomBarSvc.onHomeBtnSecondClick = null
    }

    override fun onScreenVisible() {
    }
}
