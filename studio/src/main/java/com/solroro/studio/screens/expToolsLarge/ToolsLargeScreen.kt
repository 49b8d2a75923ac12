/*
 * Shows a swipeable gallery of items, each page giving the item's name above a square,
 * pinch-zoomable thumbnail, with a row of page dots, a print button and a full-screen hint
 * overlay. The pager's current page is copied into uiState.selectedItemIndex. Starting a zoom sets
 * uiState.controlsVisible to false, which stops swiping, fades out the print button and fades in
 * the hint overlay. Cancelling the zoom at scale 1f sets it back to true. The first image's
 * measured bottom edge is stored in topInRoot, and the dot row is placed from that value.
 */
package com.solroro.studio.screens.expToolsLarge

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams
import com.solroro.studio.R
import com.solroro.studio.components.BasePinchToZoomView
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.constantStateOf

@Composable
fun ToolsLargeScreen(
    toolsLargeNavParamsId: String
) {
    val uiState = getToolsLargeUIState(ToolsLargeNavParams.Id(toolsLargeNavParamsId))
    // pageCount is read from uiState.items through a lambda, so an empty list gives zero pages and
    // no dots. rememberPagerState keeps its state across recompositions, so initialItemIndex only
    // sets the page shown first.
    val pagerState = rememberPagerState(
        initialPage = uiState.initialItemIndex, pageCount = { uiState.items.size })

    // Keyed on currentPage, so the effect runs once on first composition and again after every
    // page change, writing each settled page index back to uiState.
    LaunchedEffect(pagerState.currentPage) {
        uiState.selectedItemIndex = pagerState.currentPage
    }

    // Bottom edge of the first laid out image, used to place the page indicator below it.
    val topInRoot = remember { mutableStateOf(0f) }

    // applyWindowInsets is false, so the content below adds statusBarHeight, toolbarHeight and
    // navBarHeight to its own offsets and paddings.
    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        loadingState = uiState.loadingState,
        applyWindowInsets = false,
        backgroundImageRes = R.drawable.app_background_c,
        imageAlpha = constantStateOf(1f),
        showBackgroundImage = true
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Swiping follows controlsVisible, so pages cannot be changed while a zoom has hidden
            // the controls.
            HorizontalPager(state = pagerState, userScrollEnabled = uiState.controlsVisible) { page ->
                val item = uiState.items[page]

                // The offset moves each page below the toolbar and status bar plus 23dp. It shifts
                // only where the page is placed, not its measured size.
                Column(
                    modifier = Modifier
                        .offset(y = toolbarHeight + UI.statusBarHeight + 23.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    with(UI) {
                        TextView(
                            text = item.name,
                            style = AppTextStyle.button1,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = AppColor.midtone1
                        )
                    }
                    with(UI) { Spacer(12.dp) }
                    // A zoom gesture on any page hides the controls at once, but only a cancel at
                    // the exact resting scale shows them again.
                    BasePinchToZoomView(
                        modifier = Modifier
                            .zIndex(2f)
                            .fillMaxSize(),
                        onZoomStart = {
                            uiState.controlsVisible = false
                        },
                        onZoomCancel = { scale ->
                            if (scale == 1f) {
                                // The check compares the scale with 1f exactly. Releasing at a
                                // scale of 1.4f, for example, leaves swiping disabled and the
                                // print button hidden.
                                uiState.controlsVisible = true
                            }
                        },
                        content = {
                            ImageView(
                                uri = item.thumbnail,
                                modifier = Modifier
                                    .padding(horizontal = 10.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .onGloballyPositioned {
                                        // The value is written only while it is still 0f, so the
                                        // first image to report a position sets it. Later pages
                                        // and later layout passes do not move the indicator.
                                        if (topInRoot.value == 0f) {
                                            topInRoot.value = it.boundsInRoot().bottom
                                        }
                                    },
                                placeholderColor = Color.White
                            )
                        }
                    )
                }
            }
        }

        // boundsInRoot gives the bottom edge in pixels, and toDp converts it before the 22dp gap
        // is added. Until the first image is measured, topInRoot is 0f and the dots sit 22dp from
        // the top.
        Row(
            modifier = Modifier
                .padding(top = topInRoot.value.toDp() + 22.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One dot per item. The dot of the current page is drawn in the foreground colour.
            repeat(pagerState.pageCount) { index ->
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (index == pagerState.currentPage) AppColor.foreground1
                            else AppColor.midtone1
                        )
                )
            }
        }

        // The print button is shown only while controlsVisible is true. Its action is a bound
        // reference to the listener's onPrintClick, and navBarHeight is added to its bottom
        // padding so it sits clear of the navigation bar area.
        AnimatedVisibility(
            visible = uiState.controlsVisible,
            modifier = Modifier
                .padding(bottom = 18.dp + UI.navBarHeight)
                .align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            UI.Button.RoundedOrange(
                modifier = Modifier.width(140.dp),
                text = getLocalized("ExpToolsLargePrintButtonTitle"),
                action = uiState.listener::onPrintClick
            )
        }

        // The overlay uses the opposite of controlsVisible, so it fades in exactly when the print
        // button fades out. A zIndex of 11f draws it above siblings with lower zIndex in the same
        // parent.
        AnimatedVisibility(
            visible = !uiState.controlsVisible,
            modifier = Modifier.zIndex(11f),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The box fills the screen with the main background colour and shows the pinch hint
            // text, padded below the toolbar height and raised by 160dp of bottom padding.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColor.backgroundMain)
                    .padding(top = toolbarHeight)
                    .zIndex(11f),
                contentAlignment = Alignment.Center,
            ) {
                with(UI) {
                    TextView(
                        text = getLocalized("ExpToolsLargePinchTitle"),
                        style = AppTextStyle.subtitle3,
                        color = Color.White,
                        modifier = Modifier.padding(bottom = 160.dp)
                    )
                }
            }
        }
    }

}
