/*
 * Drives one featured card in the category feed: on creation and on app resume it fetches the
 * card's experience feed, picks one experience by a rotating index, loads its poster and a blurred
 * copy, and fills the UI state with name, banner and the tags that fit the card width. Per-card
 * rotation data (seed, index, fallback banner) lives in LocalDataSvc and is read and rewritten on
 * each load. Clicks arrive through the UI state's listener and lead to navigation, the Browse tab,
 * or a bookmark toggle that flips at once and reverts if the request fails.
 */
package com.solroro.studio.screens.catFeed.components.featuredCard

import android.graphics.Bitmap

import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.ExpFeedDataSvc
import com.solroro.studio.services.ExperienceDataSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ScreenDimensionsSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.TextUtilsSvc
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.filter.FDOG
import com.solroro.studio.utils.getLocalized

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Serves as the listener of its own uiState; onItemLoaded receives the blurred poster, or null
 * when the feed has no experiences.
 */
class FeaturedCardViewModel(
    val feedItem: CatFeedItemDomainModel,
    private val onItemLoaded: (Bitmap?) -> Unit,
    internal val onBookMarkClick: () -> Unit
) : ViewModel(), KoinComponent, FeaturedCardUIState.Listener {
    val uiState = FeaturedCardUIState(this)
    private val expFeedDataSvc by inject<ExpFeedDataSvc>()
    internal val experienceDataSvc by inject<ExperienceDataSvc>()
    private val bitmapSvc by inject<BitmapSvc>()
    private val textUtilsSvc by inject<TextUtilsSvc>()
    private val screenDimensionsSvc by inject<ScreenDimensionsSvc>()
    private val bottomBarSvc by inject<BottomBarSvc>()
    internal val bookmarksDataSvc by inject<BookmarksDataSvc>()
    internal val snackBarSvc by inject<SnackBarSvc>()
    private val navigationSvc by inject<NavigationSvc>()
    private val authenticationSvc by inject<AuthenticationSvc>()
    private val dialogBoxSvc by inject<DialogBoxSvc>()
    private val localDataSvc by inject<LocalDataSvc>()
    private val appConfigSvc by inject<AppConfigSvc>()

    /**
     * Turns the config value into milliseconds to compare with elapsed wall-clock time; a rate of
     * 30 gives 30000 ms.
     */
    private val newExperienceShowPeriod = appConfigSvc.getFeaturedCardRotationRate() * 1000

    /**
     * The first load passes onResume false, so a card whose seed is unchanged moves on to the next
     * experience on each cold start.
     */
    init {
        loadCard(false)
    }

    /**
     * Fallback banner phrases; one is chosen at random the first time a card loads and is then
     * persisted, so the banner stays the same across loads.
     */
    private val featuredBannerDefault =
    """Recommended for You
Perfect as a Gift
Perfect for Home Decor
Relaxing and Therapeutic
Quick & Easy Crafts
Weekend Project Inspiration
Impress Your Friends & Family
Learn a New Skill
Master the Art of Pencils
Master the Art of Markers
Unlock Your Creative Potential
Explore a New Craft
Trending on the App
Staff Picks
Hidden Gems
Discover Something New
Get Creative Today!
Trending Now
Community Favorites
This Week's Top Picks
Perfect for Beginners
Impress Your Friends
Unlock Your Creativity
Find Your Next Project
Let's Get Creative
Fuel Your Inspiration
Just For You
We Recommend
Discover Something New
Unlock a Hidden Talent
Most Popular This Week
User Favorite
Step Outside Your Comfort Zone
Explore a New Technique
Made for You
Advanced Technique Breakdown
Community Project
Seasonal Inspiration
Boost Your Mood
Gift-worthy Creations
Master a Classic Technique
Home Decor Inspiration
De-stress and Unwind
Transform Your Skills
Creative Challenge Awaits
Empower Your Creativity
Perfect for Acrylic Lovers
Perfect for Markers Lovers
Create Stunning Art
Join the Challenge
Get Inspired by Other Artists""".split("\n")

    /**
     * Clears the loaded flag and poster before reloading, so the card shows its loading state
     * while the resume load runs.
     */
    fun onAppResume(){
        uiState.contentLoaded = false
        uiState.imageUri = null
        loadCard(true)
    }
    private fun loadCard(onResume: Boolean) {
        viewModelScope.launch {
            // A feed item without an experience feed id loads nothing, and onItemLoaded is never
            // called.
            feedItem.experienceFeedId?.let { loadFeed(it, onResume) }
        }
    }
    private var bookmarkRequestInProgress = false

    private suspend fun loadFeed(expFeedId: ExpFeedId, onResume: Boolean) {
        val expFeed = expFeedDataSvc.getExperiencesFeed(expFeedId, 0)
        if (expFeed.experiences.isEmpty()) {
            // Nothing to feature: the feed is still revealed, over the static background.
            onItemLoaded(null)
            return
        }
        val expId = expFeed.experiences[getExperienceIndex(feedItem, expFeed, onResume)].id
        val exp = experienceDataSvc.getExperience(expId)
        uiState.selectedExperience = exp
        uiState.imageUri = exp.posterUrl
        // The poster may fail to load, and then the blurred bitmap is null too.
        val bitmap = bitmapSvc.loadCoilBitmapFromUri(exp.posterUrl)
        val blurredBitmap = bitmap?.let { FDOG.createBlurredImage(it) }
        val featuredCatFeedItemData = getFeaturedCatFeedItemData(feedItem.id.rawValue)
        if (featuredCatFeedItemData.defaultFeaturedBanner == null) {
            featuredCatFeedItemData.defaultFeaturedBanner = featuredBannerDefault.random()
            saveFeaturedCatFeedItemData(featuredCatFeedItemData)
        }
        // An experience's own non-empty banner wins over the stored random one, and the empty
        // string is the last resort.
        uiState.featuredBannerText =
            exp.featuredBanner.takeIf { !it.isNullOrEmpty() } ?: featuredCatFeedItemData.defaultFeaturedBanner ?: ""
        uiState.expName = exp.name
        // Chips may use the screen width minus 40 dp; each tag also costs 14 dp of padding, but
        // the first medium does not.
        val totalWidth = screenDimensionsSvc.screenWidth - 40.dp.toPx()
        val padding = 14.dp.toPx()
        var count = 0.0f
        uiState.tagsArray.clear()
        // The first medium is always shown; tags follow while at most four chips fit in the card width
        exp.medium?.getOrNull(0)?.let {
            uiState.tagsArray.add(it)
            count += textUtilsSvc.calculateTextWidth(it, AppTextStyle.subtitle1)
        }
        // Example with total 1000 px and padding 42 px: medium 200, tag 300 gives 542, tag 400
        // gives 984, and a tag of 100 would need 1126, so the loop stops there.
        for (tag in exp.tags ?: emptyList()) {
            val newCount = padding + textUtilsSvc.calculateTextWidth(tag, AppTextStyle.subtitle1)
            if (uiState.tagsArray.size < 4 && count + newCount <= totalWidth) {
                uiState.tagsArray.add(tag)
                count += newCount
            } else break
        }
        // A null bookmark flag counts as not saved.
        uiState.experienceSaved = exp.isBookmarked ?: false
        uiState.contentLoaded = true
        onItemLoaded(blurredBitmap)
    }

    /**
     * A changed seed resets the index to 0 without advancing. With the same seed, a cold load
     * always advances by one, wrapping modulo the feed size (index 4 of 5 becomes 0). A resume
     * advances only when more than the rotation period has passed since LastAppMinimizedTime, and
     * a missing time of 0 always counts as expired.
     */
    private fun getExperienceIndex(feedItem: CatFeedItemDomainModel, expFeed: ExperienceListDomainModel, onResume: Boolean): Int {
        val featuredCatFeedItemData = getFeaturedCatFeedItemData(feedItem.id.rawValue)
        if(feedItem.uiElement.seed != featuredCatFeedItemData.seed){
            featuredCatFeedItemData.expIdx = 0
            featuredCatFeedItemData.seed = feedItem.uiElement.seed
        }else if( (onResume && System.currentTimeMillis() - localDataSvc.getLong(LocalDataKey.LastAppMinimizedTime, 0L) > newExperienceShowPeriod)
            || !onResume) {
            featuredCatFeedItemData.expIdx = (featuredCatFeedItemData.expIdx + 1) % expFeed.experiences.size
        }
        saveFeaturedCatFeedItemData(featuredCatFeedItemData)
        return featuredCatFeedItemData.expIdx
    }
    /**
     * Finds this card's saved entry or creates one with seed 0 and index 0 and saves it at once.
     * So a card whose seed is not 0 starts at index 0 on its first load.
     */
    private fun getFeaturedCatFeedItemData(feedId: String): FeaturedFeedItemSavedData {
        val featuredCatFeedItemsSavedData = localDataSvc.getFeaturedCatFeedItemsSavedData()
        val featuredCatFeedItemData = featuredCatFeedItemsSavedData.find { it.feedItemId == feedId }
        return if(featuredCatFeedItemData != null) {
            featuredCatFeedItemData
        }
        else {
            val newData = FeaturedFeedItemSavedData(feedId, 0, 0)
            featuredCatFeedItemsSavedData.add(newData)
            localDataSvc.saveFeaturedCatFeedItemsSavedData(featuredCatFeedItemsSavedData)
            newData
        }
    }
    /**
     * Reads the list again and copies the fields onto the matching entry, or appends the entry,
     * then writes the whole list back.
     */
    private fun saveFeaturedCatFeedItemData(newData: FeaturedFeedItemSavedData){
        val featuredCatFeedItemsSavedData = localDataSvc.getFeaturedCatFeedItemsSavedData()
        val featuredCatFeedItemData = featuredCatFeedItemsSavedData.find { it.feedItemId == newData.feedItemId }
        featuredCatFeedItemData?.let {
            it.seed = newData.seed
            it.expIdx = newData.expIdx
            it.defaultFeaturedBanner = newData.defaultFeaturedBanner
        } ?: featuredCatFeedItemsSavedData.add(newData)
        localDataSvc.saveFeaturedCatFeedItemsSavedData(featuredCatFeedItemsSavedData)
    }


    /**
     * Does nothing until an experience has been loaded.
     */
    override fun onCardClick() {
        uiState.selectedExperience?.let {
            navigationSvc.navigate(ScreenRoute.ExpPage, ExpPageNavParams(
                experienceId = it.id.rawValue,
                source = ExpPageSource.FeaturedCard
            ))
        }
    }

    override fun onStartExperienceClick() = onCardClick()

    /**
     * Opens the Browse tab with the tag as its search string.
     */
    override fun onTagClick(tag: String) {
        bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Browse, browseString = tag)
    }

    /**
     * Guests get a dialog instead. While a request is running, further taps are dropped, because
     * the flag is set before the coroutine starts.
     */
    override fun onBookmarkBtnClick() {
        if(!authenticationSvc.isUserLoggedIn()) {
            dialogBoxSvc.showUnAuthenticatedBookmarkDialogBox()
            return
        }
        uiState.selectedExperience?.let {
            if (bookmarkRequestInProgress) return
            bookmarkRequestInProgress = true
            viewModelScope.launch {
                // Flips the state at once, so the request sent (remove or add) matches the new
                // state.
                it.isBookmarked = !it.isBookmarked
                val success = if (!it.isBookmarked) bookmarksDataSvc.removeBookmark(
                    it.id.rawValue,
                    it.name,
                    "FeaturedCard"
                ) else bookmarksDataSvc.addBookmark(
                    it.id.rawValue,
                    it.name,
                    "FeaturedCard"
                )
                // On success, the bookmark service is notified, the caller's callback runs, a
                // confirmation appears, and the cached experience is updated with the new state.
                if (success) {
                    if (it.isBookmarked) bookmarksDataSvc.onBookmarkAdded() else bookmarksDataSvc.onBookmarkRemoved()
                    onBookMarkClick()
                    snackBarSvc.showSnackBar(
                        if (it.isBookmarked) getLocalized("BookmarksAddedSuccessfully") else getLocalized("BookmarksRemovedSuccessfully"),
                        SnackbarPosition.Low,
                    )
                    experienceDataSvc.updateCachedExperience(it)
                }
                else {
                    // The error text is chosen before the revert, so it describes the action that
                    // was attempted.
                    snackBarSvc.showSnackBar(
                        if(it.isBookmarked) getLocalized("BookmarksAddError") else getLocalized("BookmarksRemoveError"),
                        SnackbarPosition.Low
                    )
                    it.isBookmarked = !it.isBookmarked
                }
                // Both branches end here, clearing the guard and syncing the UI icon with the
                // final bookmark state.
                bookmarkRequestInProgress = false
                uiState.experienceSaved = it.isBookmarked
            }
        }
    }
}
