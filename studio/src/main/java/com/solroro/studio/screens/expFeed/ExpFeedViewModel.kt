/*
 * Loads an experience feed page by page for one screen and publishes it through ExpFeedUIState,
 * which reports user actions back through the Listener overrides. The nav parameters are read from
 * the cache by id when the ViewModel is built. init sets the live and coming-soon flags, starts
 * the first refresh load, and then watches both scroll states so the next page is requested near
 * the end. Each load runs as a block inside PagingLoader, which supplies the page number. A failed
 * load offers a retry dialog that leads to retryFeedLoading.
 */
package com.solroro.studio.screens.expFeed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.InstructorId
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.ExpFeedDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.PagingLoader
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.collectLastVisibleIndexIn
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * viewModel() builds the ViewModel with this factory only when none exists yet for the current
 * store owner, so later calls with another id get the existing instance and its first id.
 */
@Composable
internal fun getExpFeedUIState(id: ExpFeedNavParams.Id): ExpFeedUIState {
    val viewModel: ExpFeedViewModel =
        viewModel(
            factory =
                object : ViewModelProvider.NewInstanceFactory() {
                    // The cast is unchecked because the factory returns an ExpFeedViewModel for
                    // whatever modelClass is requested.
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T = ExpFeedViewModel(id) as T
                },
        )

    return viewModel.uiState
}

internal class ExpFeedViewModel(expFeedParamsId: ExpFeedNavParams.Id) : BaseViewModel(), ExpFeedUIState.Listener, KoinComponent {

    val expFeedDataSvc: ExpFeedDataSvc by inject()

    val navigationSvc: NavigationSvc by inject()

    private val subscribeFlowSvc: SubscribeFlowSvc by inject()

    /**
     * Number of items left below the last visible one at which the next page is requested. For
     * example, with 20 items, a threshold of 2 and last visible index 17, currentIndex is 18 and
     * 18 + 2 >= 20 starts a load. In dev mode, 0 waits until the last item is visible.
     */
    val scrollThreshold = if(Globals.devMode)
        0
    else
        2

    var pagingLoader = PagingLoader(viewModelScope)

    private val cacheSvc: CacheSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()

    /**
     * When no params come back, the ids fall back to empty, the bottom bar stays enabled and the
     * request goes down the query branch with an empty query.
     */
    private val params: ExpFeedNavParams? = cacheSvc.removeData(expFeedParamsId, ExpFeedNavParams::class.java)
    private val expFeedId: ExpFeedId = ExpFeedId(params?.expFeedId ?: "")
    private val instructorId: InstructorId = InstructorId(params?.instructorId ?: "")

    var uiState by mutableStateOf(ExpFeedUIState(this, params?.bottomBarEnabled ?: true))

    override fun onScreenOpen() {
        // Membership is read before the callback runs, so the ribbon shows the state at screen
        // open rather than when the subscription info arrives.
        val subScribeRibbonVisible = authenticationSvc.isMembershipActive().not()
        subscribeFlowSvc.getSubscriptionInfo { _, trialPeriod, _ ->
            val trialStr = if(trialPeriod.isEmpty()) "HomeFeedSubscribeNoTrial" else "HomeFeedSubscribe"
            uiState.subscribeRibbonText = trialStr.localized
            uiState.showSubscribeRibbon = subScribeRibbonVisible
        }
    }

    override fun onScreenVisible() {
        val experienceFeedName = params?.expFeedId ?: ""
        analyticsSvc.log(CPXAnalyticsEvent.screen_exp_feed.screen_exp_feed_open(experienceFeedName))
    }

    /**
     * The live and coming-soon flags must be set before the first load, because the load block's
     * filter reads them. The scroll listeners start only after the first load is launched.
     */
    init {
        viewModelScope.launch {
            uiState.showCrowns = authenticationSvc.showCrowns()

            uiState.isLiveFeed = appConfigSvc.liveExperiencesFeeds.contains(expFeedId)
            uiState.isComingSoonFeed = appConfigSvc.comingSoonExperienceFeeds.contains(expFeedId)

            loadMoreItems(refresh = true)
            setupMoreItemsListener()
        }
    }

    override fun onRefresh() {
        // force = false lets PagingLoader decline the call. The spinner is turned on only when a
        // job was actually launched, so a declined refresh leaves no spinner stuck on.
        val moreItemsLaunched = loadMoreItems(force = false, refresh = true)
        if (moreItemsLaunched) {
            uiState.refreshing = true
        }
    }

    override fun onFeedItemClick(itemState: ExpFeedUIState.ItemUIState) {
        navigationSvc.navigate(ScreenRoute.ExpPage, ExpPageNavParams(itemState.item.id.rawValue, params?.eventId, ExpPageSource.ExpFeed))
    }

    override fun onSubscribeRibbonClick() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_exp_feed.btn_subscribe_ribbon())
        subscribeFlowSvc.start(SubscribeFlowStartReferrer.Ribbon)
    }

    override fun singleLiveFinished(itemState: ExpFeedUIState.ItemUIState) {
        uiState.expFeedItems.remove(itemState)
    }

    fun setupMoreItemsListener() {
        // Index from the scroll state is zero-based; adding one turns it into the count of items
        // seen.
        val lastVisibleIndexCollector = FlowCollector<Int> {
            val currentIndex = it + 1
            if (currentIndex + scrollThreshold >= uiState.expFeedItems.size) {
                loadMoreItems(refresh = false)
            }
        }
        // Live and coming-soon feeds scroll the list, the others the grid.
        uiState.gridState.collectLastVisibleIndexIn(viewModelScope, lastVisibleIndexCollector)
        // Both states feed the same collector, so whichever layout is on screen drives paging.
        uiState.listState.collectLastVisibleIndexIn(viewModelScope, lastVisibleIndexCollector)
    }

    /**
     * Returns whether PagingLoader launched the block. The block builds a new item list and writes
     * it back to uiState after the try, even when the fetch failed.
     */
    fun loadMoreItems(force: Boolean = true, refresh: Boolean): Boolean  {
        return pagingLoader.launchLoadMoreItemsJob(
            force = force,
            refresh = refresh,
            block = { pageParams ->
                if (refresh) {
                    expFeedDataSvc.clearCache()
                }
                val expFeedItems = if (refresh) {
                    // A failed refresh still writes this empty list back, so the feed is cleared.
                    // A failed page load writes back the copy below and keeps the current items.
                    mutableListOf()
                } else {
                    uiState.expFeedItems.toMutableList()
                }
                var toolbarTitle = uiState.toolbarTitle
                val response: ExperienceListDomainModel
                try {
                    // A null params or any other request type falls to the query branch.
                    response = when (params?.requestType) {
                        ExpFeedRequestType.Id -> {
                            expFeedDataSvc.getExperiencesFeed(expFeedId, pageParams.currentPage)
                        }
                        ExpFeedRequestType.Instructor -> {
                            expFeedDataSvc.getExperiencesFeed(instructorId, pageParams.currentPage)
                        }
                        else -> {
                            expFeedDataSvc.getExperiencesFeed(params?.query ?: "", pageParams.currentPage)
                        }
                    }

                    val newItems = response.experiences.map{
                        ExpFeedUIState.ItemUIState(it)
                    }.filterNot {
                        // Duration.between(publishDate, now) is positive for past items. A live
                        // feed drops items that are not live or were published more than
                        // liveExperiencePastTreshold seconds ago; with 3600, anything older than
                        // 3,600,000 ms goes. A coming-soon feed drops anything already published.
                        when {
                            uiState.isLiveFeed -> {
                                !it.item.isLive || Duration.between(it.item.publishDate, ZonedDateTime.now()).toMillis() > 1000 * appConfigSvc.liveExperiencePastTreshold
                            }
                            uiState.isComingSoonFeed -> {
                                Duration.between(it.item.publishDate, ZonedDateTime.now()).toMillis() >= 0
                            }
                            else -> {
                                false
                            }
                        }
                    }.let {
                        // Only this page is sorted, ascending by publish date; earlier pages keep
                        // their place in front of it.
                        if(uiState.isLiveFeed) {
                            // Show oldest live first
                            it.sortedBy { it.item.publishDate }
                        } else {
                            it
                        }
                    }
                    expFeedItems.addAll(newItems)

                    // A title given in the nav params wins over the feed name in the response.
                    val feedTitle = params?.feedTitle ?: response.name
                    toolbarTitle = ToolbarConfig.Title.Text(feedTitle)

                    // add page with items added to the list
                    updatePage(newItemsCount = newItems.size)
                } catch (exception: Exception) {
                    // A cancelled load job stops here without touching the state, whether the
                    // cancellation comes bare or wrapped by the data service; a failure caused by
                    // a cancellation only logs the exception; any other failure offers a retry dialog.
                    if (exception is CancellationException) throw exception
                    currentCoroutineContext().ensureActive()
                    if (exception.cause !is CancellationException) {
                        showRetryableErrorDialogBox(::retryFeedLoading)
                    }
                    exception.printStackTrace()
                }
                uiState.toolbarTitle = toolbarTitle
                uiState.showLoading = false
                uiState.refreshing = false
                uiState.expFeedItems.clear()
                uiState.expFeedItems.addAll(expFeedItems)
            }
        )
    }

    private fun retryFeedLoading() {
        // Retry forces a fresh first page, and the full-screen loader shows only when the job was
        // launched.
        val moreItemsLaunched = loadMoreItems(force = true, refresh = true)
        if (moreItemsLaunched) {
            uiState.showLoading = true
        }
    }
}
