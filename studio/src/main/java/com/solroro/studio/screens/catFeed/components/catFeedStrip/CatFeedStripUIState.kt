/*
 * Holds one strip's observable screen state: a scroll position that starts at the first item, the
 * item list, and flags and sizes. These are snapshot state, so any read during composition
 * recomposes when they change.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.models.domain.StripItemDomainModel

class CatFeedStripUIState {
    /**
     * Created once with this object, so the scroll position lasts as long as this instance is
     * kept.
     */
    val listState = LazyListState(
        firstVisibleItemIndex = 0,
        firstVisibleItemScrollOffset = 0
    )
    val items = mutableStateListOf<StripItemDomainModel>()
    var stripName by mutableStateOf("")
    var isLiveFeed by mutableStateOf(false)
    var isSingleLiveFeed by mutableStateOf(false)
    var singleExperienceToShow by mutableStateOf<StripItemDomainModel?>(null)
    var isInitialized by mutableStateOf(false)
    var autoSlide by mutableStateOf(false)
    var slideShowAspectRatio by mutableFloatStateOf(1f)
    var slideWidth by mutableFloatStateOf(0f)
}
