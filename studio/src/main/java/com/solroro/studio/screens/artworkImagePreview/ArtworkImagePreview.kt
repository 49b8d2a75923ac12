/*
 * Shows a full-screen preview of one or more artwork images, each with selectable layers, plus a
 * thumbnail strip and action buttons for layers, edit, delete and share. The outer composable owns
 * the pager, the current layer index and the controls-visibility flag. It shares the selected
 * image index and carousel scrolling with ArtworkImagePreviewUIState, whose arrow and thumbnail
 * callbacks move the pager. Each pager page is a SelectedImageView that reports pinch gestures
 * upward, and hiding the controls also stops horizontal paging. Back from the toolbar or the
 * system returns both the selected image index and the layer index to the caller.
 */
package com.solroro.studio.screens.artworkImagePreview

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.solroro.studio.R
import com.solroro.studio.components.BasePinchToZoomView
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.textEditor.CarouselArrowButton
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.models.domain.ArtworkLayerDataModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.BasicRoundedButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toColor
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import kotlinx.coroutines.delay

@Composable
fun ArtworkImagePreview(
    artworkImage: ArtworkImage,
    selectedLayerIndex: Int,
    isCanEdit: Boolean = false,
    onBack: (selectedLayerIndex: Int) -> Unit,
    isEditTool: Boolean,
    isCanShare: Boolean = true,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onShareClick: (Uri, String) -> Unit,
    onStartBtnClick: (() -> Unit)? = null,
    isPublic: Boolean = false
) {
    // Wraps the single image in a one-item list and passes 1 as the initial index. The
    // two-argument onBack adapter drops the image index and forwards only the layer index.
    ArtworkImagePreview(
        listOf(artworkImage),
        1,
        selectedLayerIndex,
        isCanEdit,
        { _, layerIndex -> onBack(layerIndex) },
        isEditTool,
        isCanShare,
        onEditClick,
        onDeleteClick,
        onShareClick,
        onStartBtnClick,
        isPublic
    )
}

@Composable
fun ArtworkImagePreview(
    artworkImages: List<ArtworkImage>,
    initialSelectedIndex: Int,
    initialSelectedLayer: Int,
    isCanEdit: Boolean = false,
    onBack: (selectedIndex: Int, selectedLayerIndex: Int) -> Unit,
    isEditArtwork: Boolean,
    isCanShare: Boolean = true,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onShareClick: (Uri, String) -> Unit,
    onStartBtnClick: (() -> Unit)? = null,
    isPublic: Boolean = false
) {
    val isThumbnailsFirstAppearance = remember { mutableStateOf(true) }
    // Thumbnails need arrows and a looping pager only when the full strip is wider than the screen
    // less two arrow widths. The strip width is n thumbnails plus n - 1 gaps, so 5 images count 5
    // thumbnail sizes and 4 gaps.
    val showThumbnail =
        ArtworkImagePreviewUIState.thumbnailSize.toPx() * artworkImages.size + ArtworkImagePreviewUIState.thumbnailGap.toPx() * (artworkImages.size - 1) >
                UI.screenWidth - ArtworkImagePreviewUIState.thumbnailArrowWidth.toPx() * 2

    val toolbarVisible = remember { mutableStateOf(true) }
    val isFirstLoadComplete = remember { mutableStateOf(false) }

    val currentLayerIndex = remember {
        mutableIntStateOf(initialSelectedLayer)
    }

    // Distance from the screen top to the image: status bar, toolbar, then 24dp of title spacing
    // and 20dp plus 12dp more.
    val imageTopOffset = UI.statusBarHeight + toolbarHeight + 24.dp + 20.dp + 12.dp
    // Bottom edge of the square image, in pixels. The image fills the width less 10dp padding on
    // each side, so its height is also screen width minus 20dp, and adding the top offset gives
    // where controls may start.
    val offsetScreenWidth = imageTopOffset.toPx() + UI.screenWidth - 20.dp.toPx()

    val coroutineScope = rememberCoroutineScope()

    // with thumbnail arrows the pager loops, so start near the middle of its page range
    var startIndex = initialSelectedIndex
    if (showThumbnail) {
        // The subtracted term makes pagerHalf minus it a multiple of the list size, so startIndex
        // % size == initialSelectedIndex. With a half value of 10, 3 images and index 2, the start
        // is 10 + 2 - 1 = 11, and 11 % 3 = 2.
        startIndex = ArtworkImagePreviewUIState.pagerHalf + initialSelectedIndex - (ArtworkImagePreviewUIState.pagerHalf % artworkImages.size)
    }

    // Page count is read lazily, so it follows showThumbnail: a large looping range with arrows,
    // otherwise exactly one page per image.
    val pagerState = rememberPagerState(
        initialPage = startIndex,
        initialPageOffsetFraction = 0f,
        pageCount = { if (showThumbnail) ArtworkImagePreviewUIState.pagerMaxValue else artworkImages.size })

    // Re-seats the pager when the start index or image count changes, since rememberPagerState
    // keeps its first initialPage.
    LaunchedEffect(startIndex, artworkImages.size) {
        pagerState.scrollToPage(startIndex)
    }

    // Created once, so it keeps the first artworkImages list and pagerState it was given.
    val uiState = remember { ArtworkImagePreviewUIState(coroutineScope, artworkImages, pagerState) }

    // Reassigned on every recomposition so the UI state always knows whether the looping pager is
    // active.
    uiState.showThumbnailArrows = showThumbnail

    // The short delay lets the first layout settle before the thumbnail strip is shown and
    // scrolled to the current item with false. The page-change effect below uses the default
    // argument instead.
    LaunchedEffect(Unit) {
        delay(100)
        isFirstLoadComplete.value = true
        uiState.animateThumbnailToCurrentItem(false)
    }

    LaunchedEffect(pagerState.currentPage) {
        // Maps the possibly looped page back to an image index, and every page change resets the
        // layer to the caller's initial layer.
        uiState.currentSelectedIndex.value = (pagerState.currentPage % artworkImages.size)
        currentLayerIndex.intValue = initialSelectedLayer
        uiState.animateThumbnailToCurrentItem()
    }

    // Remembered once. The back lambda reads the state holders when tapped, so it still reports
    // the current image and layer.
    val viewConfig = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItems = listOf(ToolbarItemConfig.back(action = {
                onBack(
                    uiState.currentSelectedIndex.value,
                    currentLayerIndex.intValue
                )
            })),
            endItems = listOf()
        )
    }


    // The empty click handler makes the root box clickable, so taps on empty areas are consumed by
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.backgroundMain)
            .noRippleClickable { }
    ) {

        Image(
            painter = painterResource(id = R.drawable.app_background_a),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.fillMaxWidth()
        )

        // Swiping is turned off while controls are hidden, which happens during a pinch, so
        // zooming cannot also change pages.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = toolbarVisible.value,
        ) { page ->

            Box(modifier = Modifier.fillMaxSize()) {
                // Page modulo list size picks the image, so every looped page shows a real image.
                SelectedImageView(artworkImages[page % artworkImages.size], currentLayerIndex.intValue, {
                    currentLayerIndex.intValue = it
                }, imageTopOffset, {
                    toolbarVisible.value = it
                }, isPublic, isCanShare)
            }
        }

        // Controls sit above the pager while visible and drop to z-index 1 while hidden. The
        // toolbar at 10 stays above them either way.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .zIndex(if (toolbarVisible.value) 3f else 1f),
        ) {
            with(UI) {
                // Pushes the thumbnails and buttons down to just below the square image.
                Spacer(offsetScreenWidth.toDp())
                // thumbnails
                Spacer(16.dp)
            }

            // A single image gets no thumbnail strip and none of its trailing spacing.
            if (artworkImages.size > 1) {
                AnimatedVisibility(
                    modifier = Modifier.fillMaxWidth(),
                    visible = toolbarVisible.value && isFirstLoadComplete.value,
                    enter = if (isThumbnailsFirstAppearance.value) (slideInVertically(
                        tween(durationMillis = 330, easing = CubicBezierEasing(0.1f, 0.2f, 0.4f, 1f)),
                        initialOffsetY = { it / 4 }) + fadeIn(
                        tween(durationMillis = 330)
                    )) else fadeIn(),
                    exit = fadeOut()
                ) {
                    // Cleared once the content has composed, so later reappearances after a pinch
                    // use a plain fade instead of the slide-in.
                    isThumbnailsFirstAppearance.value = false
                    ImagesCarousel(
                        artworkImages,
                        uiState.currentSelectedIndex,
                        uiState.imagesCarouselListState,
                        showThumbnail,
                        uiState::onPrevBtnClick,
                        uiState::onNextBtnClick,
                        uiState::onThumbnailClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                with(UI) {
                    Spacer()
                }
            }

            AnimatedVisibility(
                modifier = Modifier.zIndex(2f),
                visible = toolbarVisible.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {

                // layers, edit, share buttons
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(21.dp),
                ) {


                    // The layers button appears only with more than one layer and cycles through
                    // them, wrapping around. With 3 layers, index 2 goes to 0.
                    if (uiState.artworkLayers.size > 1) {
                        PreviewActionButton("ArtworkPreviewLayersButton".localized, R.drawable.artwork_preview_layers_btn) {
                            currentLayerIndex.intValue = (currentLayerIndex.intValue + 1) % uiState.artworkLayers.size
                        }
                    }

                    if (isEditArtwork) {
                        PreviewActionButton("ArtworkPreviewEditButton".localized, R.drawable.artwork_preview_edit_btn, onEditClick)
                        PreviewActionButton("ArtworkPreviewDeleteButton".localized, R.drawable.artwork_preview_delete_btn, onDeleteClick)
                    }
                    // Shares the current layer's URL together with the same display name the title
                    // shows.
                    PreviewActionButton("ArtworkPreviewShareButton".localized, R.drawable.artwork_preview_share_btn) {
                        onShareClick(
                            uiState.artworkLayers[currentLayerIndex.intValue % uiState.artworkLayers.size].url,
                            getArtworkImageDisplayName(
                                uiState.currentArtworkImage,
                                uiState.artworkLayers,
                                currentLayerIndex.intValue
                            )
                        )
                    }
                }
            }

            if (artworkImages.size > 1) {
                with(UI) {
                    Spacer(10.dp)
                }
            }
        }

        // The start button is pinned at the bottom center above the navigation bar and hides with
        // the other controls.
        if (isCanEdit) {
            AnimatedVisibility(
                modifier = Modifier
                    .zIndex(2f)
                    .padding(bottom = 12.dp)
                    .navigationBarsPadding()
                    .width(134.dp)
                    .align(Alignment.BottomCenter),
                visible = toolbarVisible.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                UI.Button.BasicRoundedButton(
                    text = "ExpPageStartButtonTitle".localized,
                    background = AppColor.accent4,
                    foreground = AppColor.foreground1,
                    action = onStartBtnClick,
                    style = LocalTypography.current.openSansSemiBold_15_height_20
                )
            }
        }

        ToolbarView(
            viewConfig, modifier = Modifier
                .statusBarsPadding()
                .zIndex(10f)
        )

        AnimatedVisibility(
            modifier = Modifier
                .zIndex(11f),
            visible = toolbarVisible.value.not(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
        }

        // System back reports the same image and layer indices as the toolbar back button.
        BackHandler {
            onBack(
                uiState.currentSelectedIndex.value,
                currentLayerIndex.intValue
            )
        }
    }

}

/**
 * A 74dp row that places optional arrow buttons around a horizontally scrolling strip of
 * thumbnails. Tapping a thumbnail calls onImageClick with its index, and the arrows appear only
 * when isEditActive is true.
 */
@Composable
fun ImagesCarousel(
    images: List<ArtworkImage>,
    selectedIndex: MutableState<Int>,
    listState: LazyListState,
    isEditActive: Boolean,
    onPrevBtn: () -> Unit,
    onNextBtn: () -> Unit,
    onImageClick: (Int) -> Unit,
    modifier: Modifier
) {
    Row(modifier = modifier.height(74.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        if (isEditActive) {
            // Left Arrow
            CarouselArrowButton(
                isLeft = true,
                iconRes = R.drawable.text_editor_btn_prev_font,
                onClick = onPrevBtn,
                onPress = { },
                onRelease = { })
        }

        // A weight with fill set to false lets the strip shrink to its content, so a short strip
        // stays centered between the arrows.
        LazyRow(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f, false),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(ArtworkImagePreviewUIState.thumbnailGap),
            contentPadding = PaddingValues(
                horizontal = ArtworkImagePreviewUIState.thumbnailHorizontalPadding
            )
        ) {

            // Selection is tested by equality with the selected image, not by index. Any entry
            // equal to the selected one is highlighted too.
            itemsIndexed(images) { index, image ->
                val isSelected = image == images[selectedIndex.value]

                ArtworkImageThumbnail(isSelected, image.artworkUri) {
                    onImageClick(index)
                }
            }
        }

        if (isEditActive) {
            // Right Arrow
            CarouselArrowButton(
                isLeft = true,
                iconRes = R.drawable.text_editor_btn_next_font,
                onClick = onNextBtn,
                onPress = { },
                onRelease = { })
        }
    }
}

/**
 * Draws a thumbnail as a 44dp rounded image centered in a thumbnailSize box. Its 2dp border
 * animates to the accent color when selected and back to transparent when not.
 */
@Composable
fun ArtworkImageThumbnail(isSelected: Boolean, imageUri: Uri?, onClick: () -> Unit) {
    val borderColor = animateColorAsState(targetValue = if (isSelected) AppColor.accent12 else Color.Transparent)

    Box(
        modifier = Modifier
            .size(ArtworkImagePreviewUIState.thumbnailSize)
            .border(
                2.dp,
                borderColor.value,
                shape = RoundedCornerShape(8.dp)
            )
            .noRippleClickable(onClick)) {
        ImageView(
            imageUri,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .size(44.dp)
                .align(Alignment.Center),
            successBackgroundColor = Color.White
        )
    }
}

/**
 * Shows one artwork as a pinch-zoomable square image placed below the toolbar, with a title line
 * above it naming the artwork and layer. The layer index is always used modulo the layer count, so
 * any index wraps to a valid layer. Pinch start and end are reported through
 * onControlsVisibleChange, and a corrected index is reported through onCurrentLayerIndexUpdate.
 */
@Composable
fun SelectedImageView(
    artworkImage: ArtworkImage,
    currentLayerIndex: Int,
    onCurrentLayerIndexUpdate: (Int) -> Unit,
    offsetScreenWidth: Dp,
    onControlsVisibleChange: (visible: Boolean) -> Unit,
    isPublic: Boolean,
    isTitleVisible: Boolean
) {

    var artworkLayers = remember(artworkImage.layers.size, artworkImage.artworkUri) { artworkImage.traceLayers }

    // Reads the layer through modulo, so an index beyond the list wraps around. Index 4 with 3
    // layers selects layer 1.
    val artworkLayer: State<ArtworkLayerDataModel> = remember(currentLayerIndex, artworkLayers) {
        derivedStateOf {
            artworkLayers[currentLayerIndex % artworkLayers.size]
        }
    }

    // When the layer count or artwork URI changes, reports the wrapped index upward so the
    // caller's index is back in range.
    LaunchedEffect(artworkImage.layers.size, artworkImage.artworkUri) {
        onCurrentLayerIndexUpdate(currentLayerIndex % artworkImage.traceLayers.size)
        artworkLayers = artworkImage.traceLayers
    }


    // Controls hide as soon as a pinch starts and come back only when the pinch ends with the
    // value exactly 1f.
    BasePinchToZoomView(modifier = Modifier
        .zIndex(2f)
        .fillMaxSize(), onZoomStart = {
        onControlsVisibleChange(false)
    }, onZoomCancel = {
        if (it == 1f) {
            onControlsVisibleChange(true)
        }
    }) {

        // non-public images get a cache-busting query so edits show up
        val imageUrl = if (isPublic) {
            // Public images load their layer URL unchanged.
            artworkLayers[currentLayerIndex % artworkLayers.size].url
        } else {
            // Other images get a query parameter with lastUpdated, so a changed timestamp yields a
            // new URL and the edited image is loaded.
            Uri.parse(artworkLayers[currentLayerIndex % artworkLayers.size].url.toString() + "?update=" + artworkImage.lastUpdated)
        }

        // Offset down by the top offset, inset 10dp per side and kept square. The layer's
        // background color fills the area behind the image.
        ImageView(
            imageUrl,
            modifier = Modifier
                .offset(y = offsetScreenWidth)
                .padding(horizontal = 10.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .aspectRatio(1f),
            successBackgroundColor = artworkLayer.value.backgroundColor.toColor()
        )
    }

    // Title placement mirrors the image offset: toolbar height, then the same 24dp that begins the
    // image's top spacing.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxWidth()
    ) {
        with(UI) {
            Spacer(toolbarHeight)
            Spacer(24.dp)
        }

        // artwork image name - artwork layer name
        UI.TextView(
            getArtworkImageDisplayName(artworkImage, artworkLayers, currentLayerIndex),
            Modifier.alpha(if (isTitleVisible) 1f else 0f).padding(horizontal = 30.dp),
            AppTextStyle.button1,
            AppColor.midtone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Builds "artwork name - layer name", adding the layer part only when there are several layers and
 * the current one is not named with the localized trace-layer string. The separator also needs a
 * non-empty artwork name. For "Rose" with layers trace and "Color" at index 1, the result is "Rose
 * - Color". At index 0 it is "Rose", and with an empty artwork name it is "Color".
 */
fun getArtworkImageDisplayName(
    artworkImage: ArtworkImage,
    artworkLayers: ArrayList<ArtworkLayerDataModel>,
    currentLayerIndex: Int
): String =
    artworkImage.name + (if (artworkImage.name != "" && artworkLayers.size > 1 && artworkLayers[currentLayerIndex % artworkLayers.size].name != "TraceArtworkLayerName".localized) {
        " - "
    } else {
        ""
    }) + (if (artworkLayers.size > 1 && artworkLayers[currentLayerIndex % artworkLayers.size].name != "TraceArtworkLayerName".localized) {
        artworkLayers[currentLayerIndex % artworkLayers.size].name
    } else {
        ""
    })

/**
 * A 50dp-wide column with an icon above a label. The whole column is the tap target and runs
 * action when clicked.
 */
@Composable
fun PreviewActionButton(text: String, icon: Int, action: () -> Unit) {
    Column(
        modifier = Modifier
            .width(50.dp)
            .noRippleClickable { action() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        with(UI) {
            Spacer(6.dp)
        }

        Image(
            painter = painterResource(icon),
            contentDescription = null
        )

        with(UI) {
            Spacer(8.dp)
        }

        UI.TextView(
            text,
            style = AppTextStyle.button6,
            color = AppColor.midtone1
        )

        with(UI) {
            Spacer(2.dp)
        }
    }
}
