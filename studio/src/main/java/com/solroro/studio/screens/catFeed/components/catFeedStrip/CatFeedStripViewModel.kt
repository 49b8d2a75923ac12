/*
 * Drives one horizontal strip of a category feed by filling uiState.items from a paged experience
 * feed or from a one-shot category feed. For experience lists, loadContent loads a first page with
 * refresh, and a scroll listener asks for further pages as the last visible index nears the end of
 * the list. Live and single-live modes depend on whether the item id appears in the app config's
 * id lists; in these modes experiences are filtered and sorted by publish date, and single-live
 * mode picks one experience to show. Paged results are applied to uiState on the main thread, and
 * an empty result or a missing single-live pick clears the feed item's visible flag.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.id.ExpFeedId
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.models.domain.FeedDomainModel
import com.solroro.studio.models.domain.StripItemDomainModel
import com.solroro.studio.models.domain.UIElementType
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.CatFeedDataSvc
import com.solroro.studio.services.ExpFeedDataSvc
import com.solroro.studio.services.ExperienceDataSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.PagingLoader
import com.solroro.studio.utils.compose.collectLastVisibleIndexIn
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CatFeedStripViewModel(
    internal val feedItem: CatFeedItemDomainModel,
) : ViewModel(), KoinComponent {
    val uiState = CatFeedStripUIState()

    /**
     * Sets how many items before the end of the list a further page is requested; in dev mode the
     * request waits for the last item itself.
     */
    private val scrollThreshold = if (Globals.devMode) 0 else 2

    private val catFeedDataSvc by inject<CatFeedDataSvc>()
    internal val expFeedDataSvc by inject<ExpFeedDataSvc>()
    private val experienceDataSvc by inject<ExperienceDataSvc>()
    internal val appConfigSvc by inject<AppConfigSvc>()

    private val pagingLoader = PagingLoader(viewModelScope)

    init {
        // isInitialized starts false and loadContent sets it true right away except in single-live
        // mode, where only the posted block in loadMoreItems sets it.
        uiState.isInitialized = false
        loadContent()
    }

    /**
     * Removes a finished live item, and removing the last one hides the whole strip.
     */
    fun liveFinished(item: StripItemDomainModel) {
        uiState.items.remove(item)
        if (uiState.items.size == 0) {
            feedItem.visible = false
        }
    }

    /**
     * Checks the current items again and passes true so that hiding the strip may be animated.
     */
    fun singleLiveFinished() {
        checkForSingleLiveItem(uiState.items, true)
    }

    private fun loadContent() {
        uiState.isLiveFeed = false
        uiState.isSingleLiveFeed = false
        uiState.singleExperienceToShow = null

        uiState.autoSlide = feedItem.uiElement.autoSlide
        uiState.slideShowAspectRatio = feedItem.uiElement.aspectRatio

        if (feedItem.type == CatFeedItemDomainModel.ItemType.ExperiencesList) {
            // Both flags are set before loadMoreItems runs, so its filter and sort read the
            // current mode.
            uiState.isSingleLiveFeed = appConfigSvc.liveSingleCardId.contains(feedItem.id)
            uiState.isLiveFeed = appConfigSvc.liveMultipleCardId.contains(feedItem.id)

            feedItem.experienceFeedId?.let { experienceFeedId ->
                loadMoreItems(experienceFeedId, refresh = true)

                // setup listener for pagination
                setupMoreItemsListener(experienceFeedId)
            }
        } else {
            // loadCatFeed returns without loading when catFeedId is null, which leaves the strip
            // empty.
            loadCatFeed(feedItem.catFeedId)
        }

        if (!uiState.isSingleLiveFeed) {
            uiState.isInitialized = true
        }
    }

    private fun setupMoreItemsListener(expFeedId: ExpFeedId) {
        // With the default threshold of 2 and 10 items, a last visible index of 7 gives 7 + 1 + 2
        // = 10 >= 10 and loads the next page, while index 6 gives 9 and does nothing.
        uiState.listState.collectLastVisibleIndexIn(viewModelScope) { lastVisibleItemIndex ->
            val lastPossibleVisibleItemIndex = lastVisibleItemIndex + 1 + scrollThreshold

            if (lastPossibleVisibleItemIndex >= uiState.items.size) {
                loadMoreItems(expFeedId, refresh = false)
            }
        }
    }

    /**
     * When refresh is true the list is built from empty; otherwise new items are appended to a
     * copy of the current list. The return value is whatever pagingLoader reports.
     */
    private fun loadMoreItems(expFeedId: ExpFeedId, force: Boolean = true, refresh: Boolean): Boolean {
        return pagingLoader.launchLoadMoreItemsJob(force, refresh) { params ->
            val newItems: MutableList<StripItemDomainModel> = if (refresh) {
                mutableListOf()
            } else {
                uiState.items.toMutableList()
            }

            var loadFailed = false
            try {
                val response: ExperienceListDomainModel = expFeedDataSvc.getExperiencesFeed(expFeedId, params.currentPage)
                uiState.stripName = response.name

                // map response items to internal model
                val items: List<StripItemDomainModel> = response.experiences
                    .mapNotNull { experience ->
                        if ((uiState.isLiveFeed || uiState.isSingleLiveFeed)
                            && experience.isLive
                            && Duration.between(experience.publishDate, ZonedDateTime.now())
                                .toMillis() <= appConfigSvc.liveExperiencePastTreshold * 1000
                            || !uiState.isLiveFeed && !uiState.isSingleLiveFeed
                        ) {
                            // In live modes an experience is kept only if it is live and its
                            // publish date lies no more than liveExperiencePastTreshold seconds in
                            // the past; the threshold is multiplied by 1000 to compare it with
                            // milliseconds. Future dates give a negative duration and pass. For
                            // example, with 600 s an experience published 540 s ago gives 540000
                            // <= 600000 and is kept. Outside live modes every experience is kept.
                            StripItemDomainModel(
                                experience.name,
                                experience.thumbnail,
                                posterUri = experience.posterUrl,
                                itemToNavigate = CatFeedItemNavigateModel(
                                    itemName = experience.name,
                                    type = CatFeedItemDomainModel.ItemType.Experience,
                                    experienceId = experience.id.rawValue,
                                ),
                                isPaid = experience.isPaid,
                                isLive = experience.isLive,
                                instructorAvatar = experience.instructorAvatar,
                                publishDate = experience.publishDate,
                            )
                        } else {
                            null
                        }
                    }.let {
                        var results: List<StripItemDomainModel> = it
                        // Only live modes are sorted; sortedBy on a nullable publishDate puts
                        // items with no date first.
                        if (uiState.isLiveFeed || uiState.isSingleLiveFeed) {
                            // sort item so that item with earliest publishDate is first
                            results = results.sortedBy { item -> item.publishDate }
                        }
                        results
                    }

                newItems.addAll(items)
                // updatePage gets the count after filtering, not the size of the raw response.
                updatePage(items.size)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cancelled job ends instead of being recorded
                // as a failure.
                if (e is CancellationException) throw e
                // TODO: handle error
                e.printStackTrace()
                FirebaseCrashlytics.getInstance()
                    .recordException(e)
                loadFailed = true
            }

            // UI state is changed on the main thread. After a failed request the current state is
            // kept.
            val handler = Handler(Looper.getMainLooper())
            // The single-live check runs with the animation disabled. Items are replaced only
            // while the feed item is still visible, and a strip that ends up empty is hidden
            // without animation.
            handler.post {
                if (loadFailed) return@post
                checkForSingleLiveItem(newItems, false)
                if (feedItem.visible) {
                    uiState.isInitialized = true
                    uiState.items.clear()
                    uiState.items.addAll(newItems)
                }
                if (uiState.items.size == 0) {
                    feedItem.hideAnimationEnabled = false
                    feedItem.visible = false
                }
            }
        }
    }

    /**
     * Acts only for ids in liveSingleCardId. It picks the first item in list order whose publish
     * date is within a window: up to liveExperienceSoonTreshold seconds in the past or up to
     * liveExperienceFutureTreshold seconds ahead. Items with no date are skipped. For example,
     * with a future window of 3600, an item starting in 7200 s is skipped.
     */
    internal fun checkForSingleLiveItem(
        items: List<StripItemDomainModel>,
        hideAnimationEnabled: Boolean,
    ) {
        if (appConfigSvc.liveSingleCardId.contains(feedItem.id)) {
            var item: StripItemDomainModel? = null
            for (it in items) {
                val publishDate = it.publishDate ?: continue

                val difference = abs(Duration.between(publishDate, ZonedDateTime.now()).toMillis()) /
                    1000
                val maxDifference: Long =
                    if (publishDate < ZonedDateTime.now())
                        appConfigSvc.liveExperienceSoonTreshold.toLong()
                    else
                        appConfigSvc.liveExperienceFutureTreshold.toLong()

                if (difference <= maxDifference) {
                    item = it
                    break
                }
            }
            // This becomes null when nothing qualifies, and the feed item is then hidden using the
            // given animation flag.
            uiState.singleExperienceToShow = item

            if (item == null) {
                feedItem.hideAnimationEnabled = hideAnimationEnabled
                feedItem.visible = false
            }
        }
    }

    /**
     * Loads the category feed once, with no paging and no scroll listener.
     */
    private fun loadCatFeed(catFeedId: CatFeedId?) {
        if (catFeedId == null) {
            return
        }

        viewModelScope.launch {
            try {
                val catFeed: FeedDomainModel = catFeedDataSvc.getFeed(catFeedId, null)
                uiState.stripName = catFeed.name

                uiState.items.clear()
                // Only full-card image and video elements become strip items: images use their url
                // as the thumbnail and videos use their poster. These items have no name and are
                // never paid or live.
                uiState.items.addAll(
                    catFeed.feedItems.mapNotNull { item ->
                        if (item.uiElement.type == UIElementType.FullCardImage
                            || item.uiElement.type == UIElementType.FullCardVideo
                        ) {
                            StripItemDomainModel(
                                null,
                                thumbnailUri = if (item.uiElement.type == UIElementType.FullCardImage) {
                                    item.uiElement.url
                                } else {
                                    item.uiElement.poster
                                },
                                posterUri = null,
                                itemToNavigate = item.toNavigateModel(),
                                thumbnailAspectRatio = item.uiElement.aspectRatio,
                                isPaid = false,
                                isLive = false,
                                publishDate = null,
                            )
                        } else {
                            null
                        }
                    },
                )
            } catch (e: Exception) {
                // Because the list is cleared only after getFeed returns, a failed request leaves
                // the existing items in place.
                e.printStackTrace()
                FirebaseCrashlytics.getInstance()
                    .recordException(e)
            }
        }
    }
}
