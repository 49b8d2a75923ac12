/*
 * Shows a feed item's strip as a looping, self-advancing slide show with a dot indicator, or a
 * blank slide-sized image when the strip has no items. CatFeedSlideShow creates a
 * CatFeedStripViewModel and passes its uiState to Pager. Pager runs a HorizontalPager over a huge
 * page range starting at Int.MAX_VALUE / 2 and maps each page back to an item with floorMod. While
 * composing pages, Pager writes the measured page width into the shared uiState.slideWidth, which
 * the auto-slide effect and PageItem then read. PagerIndication uses the same start page and item
 * count to work out which dot is active.
 */
package com.solroro.studio.screens.catFeed.components

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.ImageView
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.StripItemDomainModel
import com.solroro.studio.screens.catFeed.components.catFeedStrip.CatFeedStripUIState
import com.solroro.studio.screens.catFeed.components.catFeedStrip.CatFeedStripViewModel
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.floorMod
import kotlinx.coroutines.delay

@Composable
fun CatFeedSlideShow(
    onItemClick: (CatFeedItemNavigateModel) -> Unit,
    feedItem: CatFeedItemDomainModel,
) {
    // remember has no key, so the view model is built from the first feedItem only and survives
    // recompositions with a different feedItem.
    val viewModel = remember { CatFeedStripViewModel(feedItem) }
    val state = viewModel.uiState

    // An empty strip still takes up a slide's height through EmptyItem, so the layout does not
    // jump when items arrive.
    if (state.items.isEmpty()) {
        EmptyItem(state.slideShowAspectRatio)
    } else {
        Pager(
            uiState = state,
            onItemClick = onItemClick
        )
    }
}

/**
 * Both the timer effect and the touch handler flip the same boolean key, and each flip restarts
 * the countdown to the next automatic slide.
 */
@Composable
fun Pager(
    uiState: CatFeedStripUIState,
    onItemClick: (CatFeedItemNavigateModel) -> Unit,
) {

    // Starts in the middle of a virtually endless page range so the slides can loop both ways
    val pagerState = rememberPagerState(
        initialPage = Int.MAX_VALUE / 2,
        pageCount = {
            if (uiState.items.isEmpty()) 0
            else Int.MAX_VALUE
        }
    )

    // Makes the first automatic slide come after 2500 ms; each later one waits 4000 ms.
    val isFirstAnimation = remember { mutableStateOf(true) }
    // Only the changes of this value matter: each flip relaunches the LaunchedEffect below.
    val autoSlideStartKey = remember { mutableStateOf(false) }

    if (uiState.autoSlide) {
        // When the key changes, the running effect is cancelled in the middle of its delay and a
        // new one starts. A touch that flips the key therefore restarts the wait instead of
        // letting a pending slide fire.
        LaunchedEffect(autoSlideStartKey.value) {
            delay(if (isFirstAnimation.value) 2500 else 4000)

            // Scrolls by slideWidth pixels, which is the page width set in BoxWithConstraints, so
            // each run moves exactly one page to the right.
            pagerState.animateScrollBy(
                uiState.slideWidth,
                tween(
                    durationMillis = 1300,
                    easing = CubicBezierEasing(0.14f, 1.0f, 0.34f, 1.0f)
                )
            )

            isFirstAnimation.value = false
            // Flipping the key at the end relaunches this effect, which turns the single-shot
            // effect into an endless loop.
            autoSlideStartKey.value = !autoSlideStartKey.value
        }
    }

    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(10.dp)),
    )
    {
        HorizontalPager(
            state = pagerState,
            modifier =
                Modifier
                    .pointerInput(Unit) {
                        // Restarts the auto slide timer once every pointer is released
                        awaitEachGesture {
                            // Keeps reading events until no pointer is pressed, so the key flips
                            // once per gesture, on the final release.
                            do {
                                val event = awaitPointerEvent()
                            } while (event.changes.any { it.pressed })
                            autoSlideStartKey.value = !autoSlideStartKey.value
                        }
                    }
        ) { page ->
            val item = uiState.items[(page - Int.MAX_VALUE / 2) floorMod uiState.items.size]

            // The item for a page comes from its distance to the start page; for example, the page
            // just left of the start has offset -1, and floorMod reduces that against items.size.
            BoxWithConstraints {
                // This runs during composition for every visible page and writes into shared UI
                // state. The auto-slide scroll distance and the page translations both depend on
                // this value.
                uiState.slideWidth = maxWidth.toPx()

                PageItem(
                    page,
                    item,
                    uiState.slideWidth,
                    uiState.slideShowAspectRatio,
                    pagerState,
                    onClick = {
                        onItemClick(item.itemToNavigate)
                    }
                )
            }
        }

        if (uiState.items.isNotEmpty()) {
            // Receives the same start page as the item mapping, so the dot index matches the item
            // on screen.
            PagerIndication(
                Modifier.align(Alignment.BottomCenter),
                pagerState,
                Int.MAX_VALUE/2,
                uiState.items.size
            )
        }
    }
}

@Composable
fun EmptyItem(aspectRatio: Float) {
    // Passes null as the image and uses the slide's padding, width, aspect ratio and corners, so
    // it fills the same space as a real slide.
    ImageView(
        null,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(10.dp))
    )
}

@Composable
fun PageItem(
    page: Int,
    item: StripItemDomainModel,
    slideWidth: Float,
    slideShowAspectRatio: Float,
    pagerState: PagerState,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .graphicsLayer {
                // Gives how many pages this page sits from the settled current page. For example,
                // if page is currentPage + 1 and the fraction is 0.3, pageOffset is -0.7.
                val pageOffset = (
                    (pagerState.currentPage - page) + pagerState
                        .currentPageOffsetFraction
                    )

                // Pages to the right of the current one shift by half their offset and fade in.
                // With pageOffset -0.7 the shift is -0.35 * slideWidth and alpha is 0.3. At
                // exactly -1, translation is set to 0 and alpha is 0.
                if (pageOffset < 0f) {
                    translationX =
                        if (pageOffset != -1f) (slideWidth * pageOffset) / 2f
                        else 0f
                    alpha = (1 + pageOffset)
                } else {
                    // Pages at or left of the current one are not faded; they shift right by
                    // pageOffset slide widths, e.g. 0.4 gives 0.4 * slideWidth.
                    translationX = slideWidth * pageOffset
                }
            },
    ) {
        ImageView(
            item.thumbnailUri,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(slideShowAspectRatio)
                .clip(RoundedCornerShape(10.dp))
                .composed {
                    // composed lets each element remember its own interaction source; indication =
                    // null removes the visual press feedback from the click.
                    val interactionSource = remember { MutableInteractionSource() }
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick
                    )
                }
        )
    }
}

@Composable
fun PagerIndication(
    modifier: Modifier,
    pagerState: PagerState,
    startIndex : Int,
    itemsCount: Int,
) {
    // Starts at 0, which matches the start page before the first page is collected.
    val activePosition = remember { mutableIntStateOf(0) }
    // Keyed only on pagerState, so the running collector keeps the startIndex and itemsCount it
    // started with.
    LaunchedEffect(pagerState) {
        // snapshotFlow emits only when currentPage actually changes, so the dot updates once per
        // settled page rather than on every scroll frame.
        snapshotFlow { pagerState.currentPage }.collect { currentPage ->
            activePosition.intValue = (currentPage - startIndex) floorMod itemsCount
            // Logs each new active index at verbose level.
            Log.v("activepage", activePosition.intValue.toString())
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(
                RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomStart = 10.dp,
                    bottomEnd = 10.dp
                )
            )
    ) {
        val pageIndicatorGradientStartColor = LocalColors.current.pageIndicatorGradientStart
        val pageIndicatorGradientEndColor = LocalColors.current.pageIndicatorGradientEnd
        // Draws a 40% opaque vertical gradient behind the dots; only the bottom corners are
        // rounded, matching the slide's lower edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.4f)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            pageIndicatorGradientStartColor,
                            pageIndicatorGradientEndColor,
                        )
                    )
                )
        )

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Draws one 5 dp inactive dot per item. The dot whose index equals activePosition
            // fades in a filled circle of the active colour on top of it.
            repeat(itemsCount) { iteration ->
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(LocalColors.current.slideShowPaginationInActive)

                ) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = iteration == activePosition.intValue,
                        enter = fadeIn(),
                        exit = fadeOut(),
                        content = {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape)
                                    .background(LocalColors.current.slideShowPaginationActive)
                            )
                        },
                    )
                }
            }
        }
    }
}
