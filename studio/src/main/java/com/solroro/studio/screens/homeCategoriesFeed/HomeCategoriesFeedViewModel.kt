/*
 * Holds the categories feed screen's state: the list scroll position, the toolbar title reported
 * by the feed, and a toolbar background alpha derived from that scroll. The feed id is read from
 * the injected app config when the model is created.
 */
package com.solroro.studio.screens.homeCategoriesFeed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams
import com.solroro.studio.screens.catFeed.model.FeedType
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.utils.compose.toPx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HomeCategoriesFeedViewModel(

) : ViewModel(), KoinComponent {

    val appConfigSvc by inject<AppConfigSvc>()

    var listState = LazyListState(0, 0)
    var toolbarTitle by mutableStateOf<ToolbarConfig.Title?>(null)
    val toolbarBackgroundAlpha = derivedStateOf {
        if (listState.firstVisibleItemIndex == 0) {
            if (listState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx()) {
                1f
            } else {
                if (listState.firstVisibleItemScrollOffset < 0) {
                    0f
                } else {
                    // Linear fade over backgroundVisibilityScrollDistance, so an offset of half
                    // that distance gives 0.5; beyond it, or once a later item is first, the alpha
                    // is 1.
                    listState.firstVisibleItemScrollOffset.toFloat() / BaseScreenState.backgroundVisibilityScrollDistance.toPx()
                }
            }
        } else {
            1f
        }
    }

    /**
     * Built once at construction, and a missing feed id falls back to an empty raw value.
     */
    val catFeedNavParams = CatFeedNavParams(appConfigSvc.catFeedId?.rawValue ?: "",
                                            FeedType.Categories)
}
