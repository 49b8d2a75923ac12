/*
 * Renders the artwork selector screen: a full-width background image, a horizontal pager whose
 * page content is picked by each tab's type, and a tab strip layered on top. The composable and
 * ArtworkSelectorState are wired both ways through effects: the pager's current page is written
 * into the state, and a change to the state's pageAnimationTrigger makes the pager animate to
 * pageToScroll. The composition's coroutine scope is handed to the state as viewScope. Tabs fades
 * a shadow line and an opaque backdrop in or out from a state flag.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI

import kotlinx.coroutines.launch

/**
 * Sums to 93.dp and is added to toolbarHeight to get the offsets used below.
 */
val tabBarHeight = 56.dp + 17.dp + 20.dp

@Composable
fun ArtworkSelectorView(viewModel: ArtworkSelectorViewModel) {
    val uiState = viewModel.uiState
    val coroutineScope = rememberCoroutineScope()
    // The page count lambda reads tabs.size, so the pager tracks the current length of the tab
    // list.
    val pagerState = rememberPagerState(initialPage = uiState.currentPageIndex) {
        uiState.tabs.size
    }
    // The scope from rememberCoroutineScope is stable, so this key does not change and the scope
    // is stored once when the screen enters composition.
    LaunchedEffect(coroutineScope) {
        coroutineScope.apply { uiState.viewScope = this }
    }

    // Each change of currentPage updates the state's index, which Tabs reads as the selected tab.
    LaunchedEffect(pagerState.currentPage) {
        uiState.currentPageIndex = pagerState.currentPage
    }

    // The effect is keyed on the trigger, not the target page, so asking twice for the same page
    // still animates if the trigger changes; it also runs once on first composition.
    LaunchedEffect(uiState.pageAnimationTrigger) {
        pagerState.animateScrollToPage(uiState.pageToScroll)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(AppColor.backgroundMain),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.app_background_a),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )

        // The pages start 6.5.dp above the bottom of the toolbar and tab bar, so their top edge
        // sits under the tabs, which are drawn later.
        Box(modifier = Modifier.statusBarsPadding().padding(top = toolbarHeight + tabBarHeight - 6.5.dp), contentAlignment = Alignment.TopStart) {
            HorizontalPager(state = pagerState) { page ->
                when (uiState.tabs[page].type) {
                    ArtworkType.Gallery -> GalleryArtworks(uiState)
                    ArtworkType.Photo -> PersonalPhotoArtworks(uiState)
                    ArtworkType.Text -> TextArtworks(uiState)
                }
            }
        }

        // Placed last in the Box so the tabs draw above the pager.
        Tabs(uiState)
    }
}

@Composable
private fun Tabs(state: ArtworkSelectorState) {
    val coroutineScope = rememberCoroutineScope()

    // Moves between 0 and 1 over 400 ms whenever the flag flips.
    val tabShadowAlpha by animateFloatAsState(
        targetValue = if (state.showArtworkTabsShadow) 1f else 0f,
        animationSpec = tween(easing = LinearOutSlowInEasing, durationMillis = 400),
    )

    val statusBarHeight = UI.statusBarHeight

    Box(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), contentAlignment = Alignment.TopStart) {
        // Tabs background
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // A 1.dp line at the bottom edge of the tab area; its shadow elevation scales with the
            // alpha, from 0 to 7.dp.
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = toolbarHeight + tabBarHeight - 1.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .shadow(7.dp * tabShadowAlpha)
                    .drawWithContent {
                        // Extend the clip below the line so the shadow stays visible
                        clipRect(
                            right = size.width,
                            bottom = size.height + 100f,
                            clipOp = ClipOp.Intersect,
                        ) {
                            // The clip reaches 100 pixels below the line, so the shadow cast
                            // downward is drawn.
                            this@drawWithContent.drawContent()
                        }
                    },
            ) {}
            // The backdrop spans the status bar, toolbar and tab bar, and is fully transparent
            // while the flag is false.
            Box(
                modifier = Modifier
                    .alpha(tabShadowAlpha)
                    .background(AppColor.background4)
                    .fillMaxWidth()
                    .height(toolbarHeight + tabBarHeight + statusBarHeight),
            )
        }
        // Tab taps launch the state's scrollToPage in this composable's own scope.
        CreationArtworkTabs(
            modifier = Modifier.statusBarsPadding().padding(top = toolbarHeight).fillMaxHeight().align(Alignment.Center),
            tabs = state.tabs,
            selectedIndex = state.currentPageIndex,
            onSelected = { coroutineScope.launch { state.scrollToPage(it) } },
            showBanner = state.showGalleryFreeLabel,
        )
    }
}
