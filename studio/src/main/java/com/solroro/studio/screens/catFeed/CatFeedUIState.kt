/*
 * Holds the Compose-observable state of a cat feed screen, which the composable reads and the
 * Listener implementation updates. Scroll position in listState drives two derived values: the
 * toolbar background alpha, which rises from 0 to 1 over backgroundVisibilityScrollDistance, and
 * the background image alpha, its complement. feedType picks both the top content padding and that
 * distance. DialogBoxSvc and BottomBarSvc come from Koin injection.
 */
package com.solroro.studio.screens.catFeed

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.screens.catFeed.model.FeedType
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.utils.compose.toPx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CatFeedUIState(
    val listener: Listener,
    val canPop: Boolean = false
) : KoinComponent {

    interface Listener {
        fun onScreenOpen()
        fun onScreenVisible()
        fun onRefresh()
        fun onFeedItemClick(item: CatFeedItemNavigateModel, feedName: String? = null)
        fun onBackPress()
        fun onFeedItemLoaded(index: Int, bitmap: Bitmap?)
        fun onDismiss(feedItem: CatFeedItemDomainModel)
        fun onRibbonClick()
    }

    val dialogBoxSvc: DialogBoxSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()

    var onTitleUpdated: ((ToolbarConfig.Title) -> Unit)? = null
    /**
     * Held in snapshot state, so assigning a new LazyListState makes the derived alphas re-read
     * from the new instance.
     */
    var listState: LazyListState by mutableStateOf(LazyListState())
    val itemShrinkDuration: Int = 500
    val itemFadeOutDuration: Int = 300

    var ribbonText by mutableStateOf("")
    var showSubscribeRibbon by mutableStateOf(false)
    var showClaimGiftRibbon by mutableStateOf(false)
    var animateRibbon by mutableStateOf(false)

    /**
     * Reads the service's value inside derivedStateOf so readers recompose when the bottom bar
     * visibility in BottomBarSvc changes.
     */
    val showBottomBar: State<Boolean> = derivedStateOf { bottomBarSvc.showBottomBar.value }

    // Fades the toolbar background in while the first item scrolls out of view
    val toolbarBackgroundAlpha: State<Float> = derivedStateOf {
        // Any row past the first gives full opacity; otherwise the offset is divided by the
        // distance, e.g. an offset of 50 px over a distance of 200 px gives 0.25.
        val noAnimationValue = when {
            listState.firstVisibleItemIndex != 0 -> 1f
            listState.firstVisibleItemScrollOffset > backgroundVisibilityScrollDistance -> 1f
            listState.firstVisibleItemScrollOffset < 0 -> 0f
            else -> listState.firstVisibleItemScrollOffset / backgroundVisibilityScrollDistance
        }
        noAnimationValue
    }

    /**
     * With the toolbar at 0.25 the image shows at 0.75, so the two cross-fade as the list scrolls.
     */
    val backgroundImageAlpha: State<Float> = derivedStateOf { 1f - toolbarBackgroundAlpha.value }

    /**
     * Home reserves 60 dp above the toolbar height and other feed types 10 dp.
     */
    val contentPaddingTop: Dp
        get() = (if (feedType == FeedType.Home) 60.dp else 10.dp) + toolbarHeight

    /**
     * Converted to pixels because it is compared with and divides firstVisibleItemScrollOffset,
     * which is in pixels.
     */
    val backgroundVisibilityScrollDistance: Float
        get() = (if (feedType == FeedType.Home) toolbarHeight
        else BaseScreenState.backgroundVisibilityScrollDistance).toPx()

    var refreshing: Boolean by mutableStateOf(false)
    var feedItems: SnapshotStateList<CatFeedItemDomainModel> = mutableStateListOf()
    var showLoading: Boolean by mutableStateOf(true)
    var showFeed: Boolean by mutableStateOf(false)
    var bottomBarSelectedTab: BottomBarSvc.BottomBarTab by mutableStateOf(BottomBarSvc.BottomBarTab.None)
    var toolbarTitle: ToolbarConfig.Title? by mutableStateOf(null)
    var backgroundBitmap: Bitmap? by mutableStateOf(null)
    var backgroundResource: Int? by mutableStateOf(null)
    var feedType: FeedType by mutableStateOf(FeedType.Regular)
    var showCrowns: Boolean by mutableStateOf(false)

    /**
     * Clears and refills the existing list in place, so observers of feedItems see the new
     * contents; an empty input leaves the feed empty.
     */
    fun setFeedItems(items: List<CatFeedItemDomainModel>) {
        feedItems.clear()
        feedItems.addAll(items)
    }

    /**
     * toolbarTitle is read when this is called, so it is null until a title is set, and the back
     * item appears only when canPop is true.
     */
    fun getRegularToolbarConfig() = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        title = toolbarTitle,
        startItem = if (canPop) ToolbarItemConfig.back() else null,
        endItem = ToolbarItemConfig.help,
    )
}
