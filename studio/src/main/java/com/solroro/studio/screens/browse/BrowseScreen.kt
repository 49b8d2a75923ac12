/*
 * Builds the browse screen: a searchable feed of experience items shown either as a list of cards
 * or as a two-column artwork grid, with a filter button, pull-to-refresh, loading placeholders and
 * a search-suggestions overlay. BrowseScreen gets one BrowseUIState and passes it to every child
 * composable, which read fields from it and send user actions to its listener. Some state is also
 * written back from here: status bar sizes on each composition and the measured height of the view
 * mode selector, which feeds the feed's top content padding. Inside the main Box, children are
 * drawn in declaration order, so the search row, bottom bar and suggestions overlay sit above the
 * scrolling feed.
 */
package com.solroro.studio.screens.browse

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.bottomBar.BottomBarState
import com.solroro.studio.components.bottomBar.BottomBarView
import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.screens.browse.components.FilterDialogBoxContent
import com.solroro.studio.screens.browse.components.SearchSuggestionsContent
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.BasicTextButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BrowseScreen(
    predefinedString: String? = null
) {

    // The one state object shared by all composables below; the feed, header, dialog and back
    // handling all read from it and route actions to uiState.listener.
    val uiState = getBrowseUIState()

    // Keyed on predefinedString, so the search is applied once per distinct argument rather than
    // on every recomposition; a null argument does nothing.
    LaunchedEffect(predefinedString) {
        if (predefinedString != null) {
            uiState.listener.applySearch(predefinedString)
        }
    }

    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = uiState.listener::onScreenVisible
    )
    
    // Reassigned on each composition so that the dp value used by contentPadding and the header
    // backdrop follows the current status bar height; the pixel copy is converted from the same dp
    // value.
    uiState.statusBarPaddingDp = UI.statusBarHeight
    uiState.statusBarPadding = UI.statusBarHeight.toIntPx()

    val navigationBarHeight = UI.navBarHeight

    // The scope is tied to this composable and is cancelled when BrowseScreen leaves composition;
    // keying the effect on it hands the listener a scope only once per scope instance.
    val screenScope = rememberCoroutineScope()
    LaunchedEffect(screenScope) { uiState.listener.setViewCoroutineScope(screenScope) }

    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        isLoading = uiState.showLoading,
        showBottomBar = true,
        bottomBarSelectedTab = BottomBarSvc.BottomBarTab.Browse,
        backgroundImageRes = R.drawable.app_background_d,
        imageAlpha = uiState.backgroundImageAlpha,
        showBackgroundImage = true,
        hasToolbar = true,
    ) {
        // The top padding stacks contentPaddingTop, the status bar and the measured selector
        // height, so the first item starts below the overlaid header; for example 70dp + 24dp +
        // 56dp gives 150dp. The bottom padding clears both the system navigation bar and the
        // bottom bar.
        val contentPadding = PaddingValues(
            start = uiState.horizontalPadding,
            end = uiState.horizontalPadding,
            top = uiState.contentPaddingTop + uiState.statusBarPaddingDp + uiState.viewModeSwitcherHeight,
            bottom = navigationBarHeight + BottomBarState.contentPadding
        )
        // The indicator follows uiState.refreshing, and the listener's onRefresh runs when the
        // user pulls far enough; the flag must be set and cleared by the listener for the spinner
        // to show and hide.
        val pullRefreshState = rememberPullRefreshState(uiState.refreshing, uiState.listener::onRefresh)
        Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
            // While loading, the real feed is swapped for static placeholders that copy the
            // current galleryMode layout and use the same padding.
            if (uiState.showLoading) {
                ListPlaceHolders(
                    uiState = uiState,
                    contentPadding = contentPadding
                )
            } else {
                BrowseFeedList(
                    uiState = uiState,
                    contentPadding = contentPadding
                )
            }
            // Padded by the same top value as the feed, so the spinner appears just below the
            // overlaid header and is not hidden behind it.
            PullRefreshIndicator(uiState.refreshing, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(top = contentPadding.calculateTopPadding()))

            // The no-results message replaces the selector; while it is shown, onSizeChanged no
            // longer runs, so viewModeSwitcherHeight keeps the last measured value, because
            // nothing in this file resets it.
            if (uiState.showNoResultsMessage) {
                NoResultsMessage(
                    onClearFilterClick = uiState.listener::onClearFilterClick,
                    modifier = Modifier.padding(top = uiState.topRectHeight + UI.statusBarHeight)
                )
            } else {
                ViewModeSelector(uiState = uiState)
            }

            // Backdrop behind the search row, fading in through toolbarBackgroundAlpha; it is
            // drawn after the selector, so when viewModeSelectorYOffset moves the selector up, the
            // selector slides beneath it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(uiState.topRectHeight + uiState.statusBarPaddingDp)
                    .alpha(uiState.toolbarBackgroundAlpha.value)
                    .background(AppColor.backgroundMain)
            )

            // The suggestions overlay is composed only while the search field has focus; it is
            // declared before the search row, so the field stays drawn above it.
            if (uiState.isTextFieldFocused) {
                SearchSuggestionsContent(
                    uiState = uiState.listener.suggestionsUiState
                )
            }

            // Slides in and out by its own full height from the bottom edge, driven by the
            // showBottomBar state.
            AnimatedVisibility(
                visible = uiState.showBottomBar.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { fullHeight -> fullHeight },
                exit = slideOutVertically { fullHeight -> fullHeight }
            ) {
                BottomBarView()
            }

            // statusBarsPadding moves the row below the status bar, and Top alignment keeps the
            // 44dp filter button level with the top of the field.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(top = 6.dp)
                    .statusBarsPadding(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // While focused, the leading icon works as a back button and the search icon is
                // swapped out; the clear icon is shown only when the field is focused and
                // searchText.text is not empty.
                UI.TextField(
                    modifier = Modifier.weight(1f),
                    value = uiState.searchText,
                    onValueChange = uiState.listener::onSearchTextChange,
                    leadingIcon = if(uiState.isTextFieldFocused) R.drawable.text_field_back_light else R.drawable.browse_search_icon,
                    trailingIcon = if(uiState.searchText.text != "" && uiState.isTextFieldFocused) R.drawable.text_field_close else null,
                    textStyle = AppTextStyle.body9,
                    textColor = AppColor.midtone1,
                    placeholderStyle = AppTextStyle.button5,
                    placeholderColor = AppColor.midtone2,
                    placeholder = "BrowseSearchPlaceholder".localized,
                    onFocusChange = uiState.listener::onTextFieldFocusChange,
                    controller = uiState.textFieldController,
                    onTrailingIconClick = uiState.listener::onTextFieldCloseClick,
                    onLeadingIconClick = uiState.listener::onTextFieldBackClick,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            uiState.listener.onSearchButton()
                        }
                    )
                )

                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .noRippleClickable {
                            // onFilterBtnClick runs first, then the dialog is opened with a
                            // content lambda that composes the filter panel from this same
                            // uiState.
                            uiState.listener.onFilterBtnClick()
                            uiState.listener.showDialogBoxWithContent { BrowseScreenDialogContent(uiState) }
                        }
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(AppColor.midtone4)
                    )
                    Image(
                        painter = painterResource(R.drawable.browse_filter_icon),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.Center)
                    )
                    // The count badge appears only for a positive count; graphicsLayer moves it
                    // 10dp right and 3dp up without affecting layout, so it hangs over the
                    // button's top-right corner.
                    if (uiState.filterSelectedCount > 0) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .graphicsLayer {
                                    translationX = 10.dp.toPx()
                                    translationY = (-3).dp.toPx()
                                }
                                .clip(CircleShape)
                                .size(22.dp)
                                .background(AppColor.accent2)
                        ) {
                            UI.TextView(
                                text = "${uiState.filterSelectedCount}",
                                style = AppTextStyle.body3,
                                color = AppColor.background3,
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }
                }
            }
            
            // Turned off while the dialog is visible, so a back press at that time is not routed
            // to onBackPress.
            BackHandler(enabled = !uiState.dialogBoxSvc.uiState.visible.value) { uiState.listener.onBackPress() }
        }
    }
}

/**
 * Notice shown when a search gives no matches, with a button that calls the clear-filter handler;
 * the caller places it below the header through modifier.
 */
@Composable
fun NoResultsMessage(
    onClearFilterClick: () -> Unit,
    modifier: Modifier
) {

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        UI.Spacer(this, height = 12.dp)

        UI.TextView(
            text = "BrowseNoMatches".localized,
            style = AppTextStyle.body3,
            color = AppColor.accent2,
            modifier = Modifier.padding(horizontal = 23.dp)
        )

        UI.Spacer(this, height = 15.dp)

        UI.Button.BasicTextButton(
            modifier = Modifier.padding(start = 6.dp),
            text = "BrowseClearFilter".localized,
            style = AppTextStyle.button6,
            color = AppColor.accent1,
            underline = false,
            onClick = onClearFilterClick
        )

    }
}

/**
 * Experiences/Gallery toggle that floats over the feed; the offset lambda reads
 * viewModeSelectorYOffset during placement, so changes to it move the selector without recomposing
 * it.
 */
@Composable
fun ViewModeSelector(
    uiState: BrowseUIState
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 23.dp)
            .offset {
                IntOffset(
                    x = 0,
                    y = uiState.viewModeSelectorYOffset.value
                )
            }
            .onSizeChanged { r ->
                uiState.viewModeSwitcherHeight = r.height.toDp()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Note shown above the tabs when results match only partly.
        if (uiState.showPartialResultsMessage) {
            UI.Spacer(this, height = 12.dp)
            UI.TextView(
                text = "BrowseNoExactMatches".localized,
                style = AppTextStyle.body3,
                color = AppColor.accent2
            )
            UI.Spacer(this, height = 12.dp)
        }

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            UI.TextView(
                text = "BrowseTabLabel".localized,
                style = AppTextStyle.body8,
                color = AppColor.midtone1
            )

            UI.Spacer(this, width = 4.dp)

            // Both buttons are driven by the single galleryMode flag, so exactly one of them is
            // selected at any time.
            ViewModeSelectorButton(
                height = 44.dp,
                text = "BrowseTabExperiences".localized,
                selected = !uiState.galleryMode,
                onSelected = uiState.listener::onExperiencesTabClick
            )

            UI.Spacer(this, width = 4.dp)

            ViewModeSelectorButton(
                height = 44.dp,
                text = "BrowseTabGallery".localized,
                selected = uiState.galleryMode,
                onSelected = uiState.listener::onGalleryTabClick
            )
        }
    }
}

/**
 * Pill-shaped tab whose colors animate linearly over 300ms when selected changes; the outer box
 * gives a 44dp-tall touch target around a 32dp pill.
 */
@Composable
fun ViewModeSelectorButton(
    height: Dp,
    text: String,
    selected: Boolean,
    onSelected: () -> Unit
) {

    // The selected text color switches to contrastForeground1 so it stays readable on the filled
    // midtone1 background.
    val textColor = animateColorAsState(
        if (selected) AppColor.contrastForeground1 else AppColor.midtone1,
        animationSpec = tween(
            delayMillis = 0,
            durationMillis = 300,
            easing = LinearEasing
        ),
        label = ""
    )

    val backgroundColor = animateColorAsState(
        if (selected) AppColor.midtone1 else Color.Transparent,
        animationSpec = tween(
            delayMillis = 0,
            durationMillis = 300,
            easing = LinearEasing
        ),
        label = ""
    )

    Box(
        modifier = Modifier
            .height(height)
            .noRippleClickable(onSelected)
    ) {

        // The border is midtone1 in both states, so an unselected pill shows as an outline and a
        // selected one as a filled shape of the same color.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(30.dp))
                .height(32.dp)
                .background(backgroundColor.value)
                .border(
                    width = 0.8.dp,
                    color = AppColor.midtone1,
                    shape = RoundedCornerShape(30.dp)
                )
        ) {

            UI.TextView(
                text = text,
                style = AppTextStyle.body8,
                color = textColor.value,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 12.dp)
            )
        }
    }
}

/**
 * Shows the same uiState.items either as a fixed two-column grid or as a single list; each layout
 * keeps its own scroll state in uiState, and only the list cards offer a bookmark action.
 */
@Composable
fun BrowseFeedList(
    uiState: BrowseUIState,
    contentPadding: PaddingValues
) {
    if (uiState.galleryMode) {
        LazyVerticalGrid(
            state = uiState.galleryGridState,
            columns = GridCells.Fixed(2),
            verticalArrangement = Arrangement.spacedBy(uiState.gridSpacing),
            horizontalArrangement = Arrangement.spacedBy(uiState.gridSpacing),
            contentPadding = contentPadding
        ) {

            // Items are built by index; the click lambda captures that item, so the listener
            // receives the tapped entry.
            items(uiState.items.size) { idx ->
                val item = uiState.items[idx]
                BrowseGridItem(
                    item = item,
                    onClick = { uiState.listener.onFeedItemClick(item) }
                )
            }
        }
    } else {
        LazyColumn(
            state = uiState.galleryListState,
            verticalArrangement = Arrangement.spacedBy(uiState.itemsVerticalSpacing),
            contentPadding = contentPadding,
        ) {

            items(uiState.items.size) { idx ->
                val item = uiState.items[idx]
                BrowseListItem(
                    item = item,
                    showPaid = true,
                    onClick = { uiState.listener.onFeedItemClick(item) },
                    onBookmarkButtonClick = { uiState.listener.onBookmarkButtonClick(item) }
                )
            }
        }
    }
}

/**
 * Static skeleton shown while loading: ten rows of two squares in gallery mode or ten list cards
 * otherwise, with the feed's padding and spacing so the swap to real content does not shift the
 * layout.
 */
@Composable
fun ListPlaceHolders(
    uiState: BrowseUIState,
    contentPadding: PaddingValues
) {
    if (uiState.galleryMode) {
        Column(
            verticalArrangement = Arrangement.spacedBy(uiState.gridSpacing),
            modifier = Modifier
                .padding(contentPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            repeat(10) {
                val rowMod = Modifier.weight(1f)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(uiState.gridSpacing),
                ) {
                    PlaceHolderView(
                        isSquare = true,
                        modifier = rowMod
                    )
                    PlaceHolderView(
                        isSquare = true,
                        modifier = rowMod
                    )
                }
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(uiState.itemsVerticalSpacing),
            modifier = Modifier
                .padding(contentPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {

            // List placeholders use the card ratio from PlaceHolderView and fill the full width.
            repeat(10) {
                PlaceHolderView(
                    isSquare = false,
                )
            }
        }
    }
}

/**
 * Rounded grey block; the non-square ratio is width over height, so a 350dp-wide block is about
 * 245dp tall (350 / 1.428).
 */
@Composable
fun PlaceHolderView(
    isSquare: Boolean,
    modifier: Modifier = Modifier
) {

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .aspectRatio(if (isSquare) 1f else 1.428f)
            .background(AppColor.background1)
    )
}

/**
 * List card whose height follows item.preview.aspectRatio, with the poster filling it. The top
 * gradient and badges appear only for a shown paid flag or a new flag, a bottom gradient sits
 * behind the instructor row, and a bookmark toggle sits in the top-end corner.
 */
@Composable
fun BrowseListItem(
    item: ExperienceListDomainModel.Item,
    showPaid: Boolean,
    onClick: () -> Unit,
    onBookmarkButtonClick: () -> Unit
) {

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .aspectRatio(item.preview.aspectRatio)
            .noRippleClickable(onClick)
    ) {

        ImageView(
            uri = item.posterUrl,
            modifier = Modifier.fillMaxSize()
        )

        // The same paid condition is checked again below to pick spacing, so changing it here
        // needs matching changes there.
        if ((item.isPaid && showPaid) || item.isNew) {

            Image(
                painter = painterResource(R.drawable.browse_list_card_gradient_top),
                contentDescription = null,
                modifier = Modifier
                    .alpha(0.6f)
                    .align(Alignment.TopStart)
                    .fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )

            Row(
                verticalAlignment = Alignment.Top
            ) {

                // Crown first at 14dp from the left edge when the item is paid and showPaid is
                // true.
                if (item.isPaid && showPaid) {

                    UI.Spacer(this, width = 14.dp)

                    Image(
                        painter = painterResource(R.drawable.ic_crown),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 13.dp)
                            .width(22.dp)
                            .height(18.dp)
                    )
                }

                if (item.isNew) {

                    // With a crown before it, the label follows with a 10dp gap and 13dp top
                    // padding; on its own it starts 14dp from the edge with 11dp top padding.
                    UI.Spacer(this, width = if ((item.isPaid && showPaid)) 10.dp else 14.dp)

                    UI.TextView(
                        text = "ExperienceNewLabel".localized,
                        style = AppTextStyle.body6,
                        color = AppColor.foreground1,
                        modifier = Modifier.padding(top = if ((item.isPaid && showPaid)) 13.dp else 11.dp)
                    )
                }
            }
        }

        Image(
            painter = painterResource(R.drawable.browse_list_card_gradient_bottom),
            contentDescription = null,
            modifier = Modifier
                .alpha(0.8f)
                .align(Alignment.BottomStart)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // 44dp touch area with the icon centred inside; the 2dp padding pulls the icon slightly
        // away from the card's corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .padding(
                    top = 2.dp,
                    end = 2.dp
                )
                .noRippleClickable(onBookmarkButtonClick)
        ) {

            // The icon reflects item.isBookmarked; the toggle is handled by the listener through
            // onBookmarkButtonClick.
            val icon = if (item.isBookmarked) R.drawable.bookmark_btn_selected else R.drawable.bookmark_btn
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // The row is pinned to the bottom-left with 79dp end padding and a trailing 36dp spacer,
        // which limits the width left for the name.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 12.dp, end = 79.dp, bottom = 12.dp)
        ) {
            
            // The border is drawn with CircleShape before clipping, so the avatar image and its
            // ring are both round.
            ImageView(
                uri = item.instructorAvatar,
                modifier = Modifier
                    .size(40.dp)
                    .border(
                        width = 1.dp,
                        color = AppColor.midtone1,
                        shape = CircleShape
                    )
                    .clip(CircleShape)
            )

            UI.Spacer(this, width = 12.dp)

            // Long names are cut to two lines and end with an ellipsis.
            UI.TextView(
                text = item.name,
                style = AppTextStyle.body6,
                color = AppColor.accent5,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            UI.Spacer(this, width = 36.dp)
        }
    }
}

/**
 * Square grid tile; Fit scales the artwork to fit inside without cropping, and the 0.5dp inset
 * lets the foreground1 background show as a thin edge and fill any space left by non-square
 * artwork.
 */
@Composable
fun BrowseGridItem(
    item: ExperienceListDomainModel.Item,
    onClick: () -> Unit
) {

    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(AppColor.foreground1)
            .noRippleClickable(onClick)
    ) {

        AsyncImage(
            model = item.artwork,
            contentDescription = null,
            modifier = Modifier
                .padding(0.5.dp)
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .align(Alignment.Center),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * The filter dialog's content; filterUiState is read from the listener on each composition.
 */
@Composable
fun BrowseScreenDialogContent(uiState: BrowseUIState) {
    FilterDialogBoxContent(uiState.listener.filterUiState)
}
