/*
 * Holds the state and behaviour of a category feed screen. The two Composable helpers get a
 * CatFeedViewModel keyed by feed id, and the screen then reads its CatFeedUIState. Construction
 * runs init, which sets the feed id and type, starts a refreshing first load and starts a scroll
 * listener that asks for more pages. Pages come from CatFeedDataSvc through PagingLoader and are
 * merged into uiState; on the Home feed, items the user dismissed are kept as a JSON list in
 * LocalDataSvc and removed from each page. UI callbacks arrive through CatFeedUIState.Listener and
 * either log analytics, open dialogs or navigate to other screens.
 */
package com.solroro.studio.screens.catFeed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.solroro.studio.R
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.UIElementType
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.id.CatFeedItemId
import com.solroro.studio.models.server.CatFeedItemServerModel
import com.solroro.studio.screens.catFeed.model.FeedType
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.CatFeedDataSvc
import com.solroro.studio.services.ExpFeedDataSvc
import com.solroro.studio.services.FreeStandFlowSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationHelperSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.PagingLoader
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filterNotNull
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.component.inject
import java.util.concurrent.CancellationException

/**
 * snag feed id by overload (passes feed id as identity)
 * */
@Composable
fun getFeedUIState(id: CatFeedNavParams.Id?): CatFeedUIState {
    // Each distinct rawValue gets its own ViewModel in the store; a null key uses the library's
    // default key for the class. The factory ignores modelClass and casts, so it only works when
    // the requested class is CatFeedViewModel.
    val vm = viewModel<CatFeedViewModel>(key = id?.rawValue, factory = object : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CatFeedViewModel(id) as T
    })
    return vm.uiState
}

/**
 * snag nav params by overload (passes feed id as identity)
 * */
@Composable
fun getFeedUIState(params: CatFeedNavParams?): CatFeedUIState {
    // Same as the overload above, but keyed by feedId, so two calls with the same feed id in one
    // ViewModelStore get the same instance and the same uiState.
    val vm = viewModel<CatFeedViewModel>(key = params?.feedId, factory = object : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CatFeedViewModel(params) as T
    })
    return vm.uiState
}

/**
 * Passes itself to CatFeedUIState as the listener, so every screen callback below runs on this
 * instance.
 */
class CatFeedViewModel : BaseViewModel, CatFeedUIState.Listener {

    private val catFeedDataSvc: CatFeedDataSvc by inject()
    private val expFeedDataSvc: ExpFeedDataSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val freeStandFlowSvc: FreeStandFlowSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    /**
     * Main-thread handler used only to delay removing a dismissed card until its shrink and fade
     * animations have run.
     */
    private val animationHandler: Handler = Handler(Looper.getMainLooper())
    private val navigationHelperSvc: NavigationHelperSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()

    /**
     * Number of extra items from the end at which the next page is requested; in dev mode it is 0,
     * so loading waits until the last item is visible.
     */
    val scrollThreshold = if (Globals.devMode) 0 else 3

    /**
     * Stays null when no params were given, and then every load job returns without fetching
     * anything.
     */
    private var catFeedId: String? = null

    private var isLoading = false

    /**
     * Built in the property initializer, before either constructor body runs, so init can write to
     * it.
     */
    var uiState = CatFeedUIState(this, navigationSvc.canPop)
    /**
     * Bound to viewModelScope, so load jobs are cancelled when the ViewModel is cleared.
     */
    var pagingLoader: PagingLoader = PagingLoader(viewModelScope)

    constructor(navParams: CatFeedNavParams? = null) : super() {
        init(navParams)
    }

    // Restores the navigation params from the cache by their id
    constructor(paramsId: CatFeedNavParams.Id? = null) : super() {
        // A null paramsId, or a null result from the cache, passes null to init, which leaves
        // catFeedId null and the feed empty.
        init(paramsId?.let { cacheSvc.removeData(it, CatFeedNavParams::class.java) })
    }

    /**
     * feedType must be set before loadMoreItems, because the load job branches on FeedType.Home.
     * The auth callback reloads the feed from page one.
     */
    fun init(params: CatFeedNavParams?) {
        catFeedId = params?.feedId
        uiState.feedType = params?.feedType ?: FeedType.Regular
        catFeedDataSvc.onAuthStatusChanged = {
            retryFeedLoading()
        }
        when (uiState.feedType) {
            FeedType.Categories -> uiState.bottomBarSelectedTab = BottomBarSvc.BottomBarTab.Categories
            FeedType.Home -> uiState.bottomBarSelectedTab = BottomBarSvc.BottomBarTab.Home
            else -> {}
        }
        // showCrowns is fetched in its own coroutine, so it can change after the first frames are
        // drawn.
        viewModelScope.launch {
            uiState.showCrowns = authenticationSvc.showCrowns()
        }
        loadMoreItems(refresh = true)
        setupMoreItemsListener()
    }

    /**
     * With a FeaturedCard first, both background fields are cleared and onFeedItemLoaded supplies
     * the background later; any other first item gets the default drawable. An empty list leaves
     * the background unchanged.
     */
    private fun checkInitialBackground() {
        val firstItem = uiState.feedItems.getOrNull(0) ?: return
        if (firstItem.uiElement.type == UIElementType.FeaturedCard) {
            uiState.backgroundResource = null
            uiState.backgroundBitmap = null
        } else {
            uiState.backgroundResource = R.drawable.app_background_a
            uiState.backgroundBitmap = null
        }
    }

    /**
     * Runs on every screen-visible event and sets visible back to true on all ExperiencesList
     * strips.
     */
    private fun checkHidedStrips() {
        uiState.feedItems.forEach {
            if (it.uiElement.type == UIElementType.Strip && it.type == CatFeedItemDomainModel.ItemType.ExperiencesList) {
                it.visible = true
            }
        }
    }

    override fun onScreenVisible() {
        checkHidedStrips()
        // Logs an empty id when the screen was opened without a feed id.
        analyticsSvc.log(CPXAnalyticsEvent.screen_cat_feed.screen_cat_feed_open(catFeedId ?: ""))
    }

    /**
     * Only the image of a FeaturedCard at index 0 matters; a null bitmap falls back to the default
     * drawable. With index 0, feedItems must not be empty, or the list access throws.
     */
    override fun onFeedItemLoaded(index: Int, bitmap: Bitmap?) {
        if (index == 0 && uiState.feedItems[index].uiElement.type == UIElementType.FeaturedCard) {
            if (bitmap != null) {
                uiState.backgroundBitmap = bitmap
            } else {
                uiState.backgroundResource = R.drawable.app_background_a
            }
            uiState.showLoading = false
            uiState.showFeed = true
        }
    }

    override fun onScreenOpen() {
        val showSubscribeRibbon = !authenticationSvc.isMembershipActive()
        // The gift ribbon needs three things: an eligible joining gift, the stored flag (true when
        // never saved), and the Home feed.
        val showClaimGiftRibbon =
            authenticationSvc.currentUserDomainModel?.eligibleJoiningGift == true && localDataSvc.getBoolean(
                LocalDataKey.ShowClaimGiftRibbon, true
            ) && uiState.feedType == FeedType.Home
        val animateRibbon = uiState.feedType == FeedType.Home
        // The flags are computed before the callback, so they reflect the state at screen open.
        // The text picks the gift text first, then the no-trial text when trialPeriod is empty,
        // else the standard subscribe text.
        subscribeFlowSvc.getSubscriptionInfo { active, trialPeriod, _ ->
            uiState.ribbonText = if(showClaimGiftRibbon) {
                "ClaimYourGiftRibbonText".getLocalized()
            } else if(trialPeriod == ""){
                "HomeFeedSubscribeNoTrial".getLocalized()
            } else {
                "HomeFeedSubscribe".getLocalized()
            }
            uiState.showSubscribeRibbon = showSubscribeRibbon
            uiState.showClaimGiftRibbon = showClaimGiftRibbon
            uiState.animateRibbon = animateRibbon
        }
    }

    override fun onFeedItemClick(item: CatFeedItemNavigateModel, feedName: String?) {
        // An ExperiencesList item whose id is in liveSingleCardId logs "Single". Other items log
        // null.
        var cardSettings = if (item.type == CatFeedItemDomainModel.ItemType.ExperiencesList) {
            if (appConfigSvc.liveSingleCardId.contains(item.itemId?.let(::CatFeedItemId))) {
                "Single"
            } else {
                null
            }
        } else {
            null
        }
        if (item.type == CatFeedItemDomainModel.ItemType.ExperiencesList) {
            // Checked after the single-card test, so an id found in both lists logs "Multiple".
            if (appConfigSvc.liveMultipleCardId.contains(item.itemId?.let(::CatFeedItemId))) {
                cardSettings = "Multiple"
            }
        }
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_cat_feed.cat_feed_item_tap(item.itemId ?: "", item.itemName ?: "", cardSettings)
        )
        // Analytics is always logged first. If the field a type needs is null, the tap navigates
        // nowhere.
        when (item.type) {
            CatFeedItemDomainModel.ItemType.ExperiencesList -> {
                item.expFeedId?.let {
                    navigationSvc.navigate(
                        ScreenRoute.ExpFeed, ExpFeedNavParams(
                            requestType = ExpFeedRequestType.Id,
                            expFeedId = it,
                            feedTitle = feedName
                        )
                    )
                }
            }

            CatFeedItemDomainModel.ItemType.Experience -> {
                item.experienceId?.let {
                    navigationSvc.navigate(
                        ScreenRoute.ExpPage, ExpPageNavParams(
                            experienceId = it,
                            source = ExpPageSource.CatFeed
                        )
                    )
                }
            }

            CatFeedItemDomainModel.ItemType.Video -> {
                item.videoUrl?.let {
                    navigationSvc.navigate(
                        ScreenRoute.VideoScreen,
                        VideoScreenNavParams(videoUrl = Uri.parse(it))
                    )
                }
            }

            CatFeedItemDomainModel.ItemType.Feed -> {
                item.catFeedId?.let {
                    // A nested feed always opens as Regular, whatever type the current feed has.
                    navigationSvc.navigate(
                        ScreenRoute.CatFeed,
                        CatFeedNavParams(feedId = it, feedType = FeedType.Regular)
                    )
                }
            }

            CatFeedItemDomainModel.ItemType.Banner -> {
                item.bannerUrl?.let {
                    navigationSvc.navigate(
                        ScreenRoute.WebView.createDestination(Uri.parse(it))
                    )
                }
            }

            CatFeedItemDomainModel.ItemType.Timelapses -> {
                navigationSvc.navigate(
                    ScreenRoute.Timelapses
                )
            }

            CatFeedItemDomainModel.ItemType.Screen -> {
                // Screen items with any other screen name do nothing beyond the analytics event.
                when (item.screenName) {
                    CatFeedItemDomainModel.ScreenTypeName.Discount -> {
                        navigationHelperSvc.tryOpenDiscountScreen { }
                    }

                    CatFeedItemDomainModel.ScreenTypeName.Timelapse -> {
                        navigationSvc.navigate(ScreenRoute.Timelapses)
                    }

                    else -> {}
                }
            }

            else -> {}
        }
    }

    override fun onRefresh() {
        // force = false leaves PagingLoader free to decline this request. The refreshing indicator
        // is set only when it returns true; the load job clears it again.
        if (loadMoreItems(
                force = false,
                refresh = true
            )
        ) uiState.refreshing = true
    }

    /**
     * Non-members start the subscribe flow. Members start the free-stand flow only if the current
     * user has an eligible joining gift; otherwise nothing happens after logging.
     */
    override fun onRibbonClick() {
        if (!authenticationSvc.isMembershipActive()) {
            analyticsSvc.log(CPXAnalyticsEvent.screen_cat_feed.btn_subscribe_ribbon())
            subscribeFlowSvc.start(SubscribeFlowStartReferrer.Ribbon)
        } else {
            analyticsSvc.log(CPXAnalyticsEvent.screen_cat_feed.btn_free_stand_ribbon())

            authenticationSvc.currentUserDomainModel?.let {
                if (it.eligibleJoiningGift) {
                    freeStandFlowSvc.start(
                        canGoBack = true,
                        onEnd = {
                            if (!it) {
                                localDataSvc.saveBoolean(LocalDataKey.ShowClaimGiftRibbon, false)
                                dialogBoxSvc.showRegularDialogBox(
                                    "ClaimYourGiftDialogBoxTitle".localized(),
                                    "ClaimYourGiftDialogBoxDescription".localized(),
                                    listOf(
                                        DialogBoxButtonModel(
                                            text = "DialogBoxGotIt".getLocalized(),
                                            color = DialogBoxButtonColor.Positive
                                        ),
                                    )
                                )
                            }
                            Log.v("test_tag", "freeStandFlowSvc ended")
                        },
                        showSkipButton = false
                    )
                }
            }
        }
    }

    override fun onDismiss(feedItem: CatFeedItemDomainModel) {
        // The item is removed and logged only from the OK button; Cancel and dismissing the dialog
        // do nothing.
        dialogBoxSvc.showRegularDialogBox(
            "RemoveCardDialogBoxTitle".localized(),
            "RemoveCardDialogBoxDescription".localized(feedItem.name),
            listOf(
                DialogBoxButtonModel(
                    "DialogBoxCancel".getLocalized(),
                    DialogBoxButtonColor.Neutral,
                    {}
                ),
                DialogBoxButtonModel(
                    "DialogBoxOk".getLocalized(),
                    DialogBoxButtonColor.Positive,
                    {
                        removeItem(feedItem)
                        analyticsSvc.log(
                            CPXAnalyticsEvent.screen_cat_feed.btn_dismiss_feed_item(
                                feedItem.id.rawValue,
                                feedItem.name
                            )
                        )
                    }
                )
            ),
            {}
        )
    }

    override fun onBackPress() {
        // Back press switches to the Home tab instead of popping the navigation stack.
        bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Home, false)
    }

    fun setupMoreItemsListener() {
        // Follows the list state the screen sets after init (the home pager hands each page its own).
        viewModelScope.launch {
            // snapshotFlow emits each time the last visible index changes, and filterNotNull drops
            // emissions with no visible items.
            snapshotFlow { uiState.listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.filterNotNull().collect { lastVisibleItem ->
                if (lastVisibleItem + 1 + scrollThreshold >= uiState.feedItems.size) {
                    loadMoreItems(refresh = false)
                }
            }
        }
    }

    /**
     * Returns PagingLoader's Boolean for whether the job was launched; callers use it to decide on
     * the refreshing or loading flags.
     */
    fun loadMoreItems(force: Boolean = true, refresh: Boolean): Boolean =
        pagingLoader.launchLoadMoreItemsJob(
            force = force,
            refresh = refresh,
        ) { params ->
            val feedId = catFeedId ?: return@launchLoadMoreItemsJob
            isLoading = true
            var toolbarTitle: ToolbarConfig.Title? = null
            // A refresh clears both data services' caches before page one is fetched.
            if (refresh) {
                catFeedDataSvc.clearCache()
                expFeedDataSvc.clearCache()
            }
            try {
                // A refresh starts from an empty list; a normal page is appended to the items
                // already shown.
                val feedItems = if (refresh) mutableListOf() else uiState.feedItems.toMutableList()
                val data = catFeedDataSvc.getFeed(
                    catFeedId = CatFeedId(feedId),
                    page = params.currentPage
                )
                // Non-Home feeds take the toolbar title from the feed name and pass it to
                // onTitleUpdated at once; Home keeps a null title.
                if (uiState.feedType != FeedType.Home) {
                    toolbarTitle = ToolbarConfig.Title.Text(data.name).also {
                        uiState.onTitleUpdated?.invoke(it)
                    }
                }
                feedItems.addAll(if (uiState.feedType == FeedType.Home) {
                    if (refresh) {
                        // Only a refresh of the Home feed starts the bottom-bar check, in its own
                        // coroutine, so the load does not wait for it.
                        homeFeedLoaded()
                    }
                    val dismissedItemsStr = localDataSvc.getString(LocalDataKey.DismissedCategoryItems)
                    // An empty stored string means nothing is dismissed. Malformed JSON is logged
                    // and treated as no list.
                    val dismissedItems: List<CatFeedItemServerModel>? = if(dismissedItemsStr != "") {
                        try {
                        Json.decodeFromString(dismissedItemsStr)
                        } catch (e: Exception){
                            e.printStackTrace()
                            null
                        }
                    } else null
                    // Dismissed entries whose ids are absent from this response stay in storage,
                    // since they may belong to another page. The check uses only the page just fetched.
                    val activeDismissedItems = dismissedItems?.filter { dismissedItem ->
                        // keep only those which are visible now
                        data.feedItems.any { it.id == dismissedItem.id }
                    }
                    // Writes back the full decoded list, not the filtered one. A list that failed
                    // to decode is written as JSON null.
                    localDataSvc.saveString(LocalDataKey.DismissedCategoryItems, Json.encodeToString(dismissedItems))
                    // An item is kept when there is no dismissed list (null != false), or when no
                    // dismissed entry has its id. With stored ids A and C and a page of A and B,
                    // only B is shown.
                    data.feedItems.filter { item ->
                        activeDismissedItems?.none { dismissedItem -> item.id == dismissedItem.id } != false
                    }
                } else {
                    data.feedItems
                })
                // Uses the unfiltered page size, so items hidden as dismissed do not change the
                // paging count.
                updatePage(data.feedItems.size)
                uiState.setFeedItems(feedItems)
                // Must run after setFeedItems, because the background depends on the new first
                // item.
                checkInitialBackground()
                uiState.toolbarTitle = toolbarTitle
                // With a FeaturedCard first, both fields are null here, so the loader stays up
                // until onFeedItemLoaded receives the card image.
                if (uiState.backgroundBitmap != null || uiState.backgroundResource != null) {
                    uiState.showLoading = false
                    uiState.showFeed = true
                }
                uiState.refreshing = false
                isLoading = false
            } catch (e: Exception) {
                // java.util.concurrent.CancellationException is the type coroutines use when they
                // cancel, so a cancelled job shows no dialog and leaves refreshing as it was. It
                // is still printed and recorded.
                if(e !is CancellationException && e.cause !is CancellationException) {
                    uiState.refreshing = false
                    showRetryableErrorDialogBox {
                        retryFeedLoading()
                    }
                }
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                isLoading = false
            }
        }

    private fun homeFeedLoaded(){
        viewModelScope.launch {
            bottomBarSvc.checkFeaturedSpacesLastTimeUpdate()
        }
    }

    /**
     * Appends the card's server model to the stored dismissed list, then hides the card so its
     * exit animation can play.
     */
    private fun removeItem(feedItem: CatFeedItemDomainModel) {
        val dismissedItemsStr = localDataSvc.getString(LocalDataKey.DismissedCategoryItems)
        val dismissedItems = if(dismissedItemsStr != "") {
            try {
                Json.decodeFromString<List<CatFeedItemServerModel>?>(dismissedItemsStr)
            } catch (e: Exception){
                e.printStackTrace()
                null
            }
        } else null
        val toSaveItems = dismissedItems?.toMutableList() ?: mutableListOf()
        toSaveItems.add(feedItem.serverModel)
        localDataSvc.saveString(LocalDataKey.DismissedCategoryItems, Json.encodeToString(toSaveItems))
        feedItem.visible = false
        // The list entry is removed only after shrink plus fade time (for example 300 + 200 = 500
        // ms). The background is checked again because the removed card may have been first.
        animationHandler.postDelayed(
            {
                uiState.setFeedItems(uiState.feedItems.filter {
                    it != feedItem
                })
                checkInitialBackground()
            },
            (uiState.itemShrinkDuration + uiState.itemFadeOutDuration).toLong()
        )
    }

     /**
      * Hides the feed and shows the loader only when PagingLoader launched the refresh; it is also
      * called when the auth status changes.
      */
     internal fun retryFeedLoading() {
        if(loadMoreItems(refresh = true)){
            uiState.showFeed = false
            uiState.showLoading = true
        }
    }
}
