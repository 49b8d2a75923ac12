/*
 * Holds the state of an artwork image preview: a pager of large images, a lazy row of thumbnails
 * and the selected index. Button and thumbnail clicks all end in slideCarouselToImage, which
 * vibrates and then scrolls the pager in animationScope. The current image and its trace layers
 * are derived from currentSelectedIndex and recompute when it changes.
 */
package com.solroro.studio.screens.artworkImagePreview

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.unit.dp

import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.utils.compose.animateScrollAndCentralizeItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ArtworkImagePreviewUIState(
    private val animationScope: CoroutineScope,
    private val artworkImages: List<ArtworkImage>,
    val pagerState: PagerState,
) : KoinComponent {
    private val hapticSvc by inject<HapticSvc>()
    var showThumbnailArrows = false
    val imagesCarouselListState = LazyListState()

    var currentSelectedIndex = mutableIntStateOf(0)
    /**
     * Throws if currentSelectedIndex leaves artworkImages.indices, so the index must stay in
     * range.
     */
    val currentArtworkImage by derivedStateOf {
        artworkImages[currentSelectedIndex.intValue]
    }
    val artworkLayers by derivedStateOf {
        currentArtworkImage.traceLayers
    }

    /**
     * Prev and next move one page from the pager's current page, not from the selected index.
     */
    fun onPrevBtnClick() = slideCarouselToImage(pagerState.currentPage - 1)
    fun onNextBtnClick() = slideCarouselToImage(pagerState.currentPage + 1)
    fun onThumbnailClick(index: Int) {
        var slideIndex = index
        if (slideIndex !in artworkImages.indices) return
        if (showThumbnailArrows) // unlimited number of pager slides
            // Shifts to the copy of the index near the pager middle: with 4 images pagerHalf
            // 1073741823 gives offset 1073741820, so index 2 goes to page 1073741822, which is 2
            // modulo 4.
            slideIndex += (pagerHalf) - (pagerHalf) % artworkImages.size
        slideCarouselToImage(slideIndex)
    }

    var firstThumbnailSlide = true
    /**
     * Centres the selected thumbnail in the lazy row; the first call only clears the flag.
     */
    fun animateThumbnailToCurrentItem(/**determines whether to animate the scroll of the LazyRow*/ animate: Boolean = true) {
        if (firstThumbnailSlide) {
            // don't scroll/animate at first composition
            firstThumbnailSlide = false
            return
        }

        imagesCarouselListState.animateScrollAndCentralizeItem(
            currentSelectedIndex.intValue,
            animationScope,
            animate,
        )
    }
    /**
     * Callers here all rely on the default, so the pager jumps with scrollToPage; the haptic fires
     * before the scroll is launched.
     */
    private fun slideCarouselToImage(index: Int, animate: Boolean = false) {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite2)
        animationScope.launch {
            if (animate) pagerState.animateScrollToPage(index)
            else pagerState.scrollToPage(index)
        }
    }

    companion object {
        val pagerMaxValue = Int.MAX_VALUE
        val pagerHalf = pagerMaxValue / 2
        val thumbnailSize = 56.dp
        val thumbnailGap = 3.dp
        val thumbnailHorizontalPadding = 5.dp
        val thumbnailArrowWidth = 46.dp
    }
}
