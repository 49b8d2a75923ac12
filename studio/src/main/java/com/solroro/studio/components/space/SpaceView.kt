/*
 * Builds a space screen as a stack of layers, all driven by the state object from getSpaceState.
 * The layers are a feed page with background, toolbar and optional add-post button, then a
 * post-method selector, an add-post view, a caption view, a comments view, an image preview and a
 * loading spinner. Each layer sits in an AnimatedVisibility that reads a flag on that state, and
 * every user action is forwarded to its listener. Side effects tell the host whether the main page
 * is on top and whether its back handling should stay on. Later layers draw above earlier ones, so
 * the spinner comes last.
 */
package com.solroro.studio.components.space

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.components.space.addCaption.AddCaptionView
import com.solroro.studio.components.space.addPost.AddSpacePostView
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsRepliesView
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.components.toolbar.toolbarItemHeight
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.components.SpinnerView
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.screens.artworkImagePreview.ArtworkImagePreview
import com.solroro.studio.ui.AnimatedContainer
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.IconButton
import com.solroro.studio.ui.UI
import com.solroro.studio.ui.TextView
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import androidx.activity.compose.BackHandler
import androidx.compose.animation.slideIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import com.solroro.studio.R
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import android.content.Context
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.zIndex
import com.solroro.studio.components.pinchToZoomImage.pinchToZoomOverlayView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.graphics.RectangleShape
import com.solroro.studio.components.ExoPlayerEmbeddedView
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.pinchToZoomImage.PinchToZoomController
import com.solroro.studio.components.pinchToZoomImage.PinchToZoomView
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel.SpaceMediaItemType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.ColorFilter
import com.solroro.studio.components.space.spaceAuthor.SpaceAuthorView
import androidx.compose.foundation.layout.offset
import androidx.compose.material.Text
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import com.solroro.studio.theme.LocalTypography

/**
 * Both callbacks are optional; when null, the matching effects below run but report nothing.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SpaceView(
    params: SpaceNavParams,
    onScreenChange: ((Boolean) -> Unit)? = null,
    onBackHandlerEnabledChange: ((Boolean) -> Unit)? = null,
) {
    // Every flag, value and callback read below comes from this state object, so visibility
    // changes here come from mutating its properties.
    val viewModel = getSpaceState(params)

    val context = LocalContext.current
    // The launcher is registered during composition and stored on the state, so the state can
    // start a GetContent pick itself. A cancelled pick delivers null and is ignored, while a
    // chosen uri is passed to listener.imagePicked.
    viewModel.imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? -> uri?.let { viewModel.listener.imagePicked(it) } },
    )

    val listState = viewModel.listState
    // Keyed on listState, so the collector restarts if the state hands out a new list state.
    LaunchedEffect(listState) {
        // snapshotFlow emits on every change of the first visible index. As soon as it passes 0
        // the selector is hidden, and scrolling back to index 0 does not reopen it.
        snapshotFlow { viewModel.listState.firstVisibleItemIndex }.collect { itemIndex ->
            if (itemIndex > 0) viewModel.postMethodSelectorVisible = false
        }
    }

    val isCommentsVisible = viewModel.postCommentsViewVisible
    // Passes false while comments are open and true otherwise, once on first composition and again
    // on every toggle.
    LaunchedEffect(isCommentsVisible) {
        onBackHandlerEnabledChange?.invoke(!viewModel.postCommentsViewVisible)
    }
    // Forwards the screen's visible and closed lifecycle moments to the listener's analytics
    // callbacks.
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = viewModel.listener::onScreenVisible,
        onScreenClose = viewModel.listener::onScreenClose,
    )

    // Keyed on both flags so the host hears every open or close. It gets true only when neither
    // comments nor the image preview is showing, e.g. preview open and comments closed gives
    // false.
    LaunchedEffect(viewModel.postCommentsViewVisible, viewModel.imagePreviewVisible) {
        onScreenChange?.invoke(!viewModel.postCommentsViewVisible && !viewModel.imagePreviewVisible)
    }

    // The feed stays invisible until contentLoaded turns true, then fades in over 200 ms, and
    // fades back out if the flag drops.
    val contentAlpha by animateFloatAsState(
        targetValue = if (viewModel.contentLoaded) 1f else 0f,
        animationSpec = tween(200),
    )
    val statusBarHeight = UI.statusBarHeight
    val navBarHeight = UI.navBarHeight
    // Slides out to the left while the comments layer slides in from the right, so the two toggle
    // as a push and pop pair on postCommentsViewVisible.
    AnimatedVisibility(
        visible = !viewModel.postCommentsViewVisible,
        modifier = Modifier.fillMaxSize().background(AppColor.backgroundMain),
        enter = NavigationTransition.slideInLeftAnimation,
        exit = NavigationTransition.slideOutLeftAnimation,
    ) {
        Box {
            // Reading backgroundImageAlpha.value here means any change to that state recomposes
            // the image with the new alpha.
            Image(
                painter = painterResource(com.solroro.studio.R.drawable.app_background_spaces),
                contentDescription = null,
                modifier = Modifier.alpha(viewModel.backgroundImageAlpha.value).fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
            // The top padding clears the status bar plus contentPaddingTop. The nav bar height is
            // added at the bottom only when handleNavBar is set, e.g. 60 dp with a 48 dp nav bar
            // gives 108 dp, otherwise 60 dp.
            val feedPadding = PaddingValues(
                top = viewModel.contentPaddingTop + statusBarHeight,
                bottom = viewModel.contentPaddingBottom.value +
                    if (viewModel.handleNavBar) navBarHeight else 0.dp,
            )
            val pullRefreshState = rememberPullRefreshState(viewModel.refreshing, viewModel.listener::onRefresh)
            Box(modifier = Modifier.alpha(contentAlpha).fillMaxSize().pullRefresh(pullRefreshState)) {
                SpaceFeed(viewModel, feedPadding)
                PullRefreshIndicator(viewModel.refreshing, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(top = feedPadding.calculateTopPadding()))
                // The add-post button exists only when showAddPostButton is set and the host is
                // neither Home nor ParentSpaces.
                if (viewModel.showAddPostButton && viewModel.screenHost != SpaceScreenHost.Home && viewModel.screenHost != SpaceScreenHost.ParentSpaces) {
                    // shown starts false so the button enters with its appear animation after
                    // loading instead of being present at once. It is also hidden whenever the
                    // post-method selector is open.
                    val shown = remember { mutableStateOf(false) }
                    val addPostButtonVisible = shown.value && !viewModel.postMethodSelectorVisible
                    UI.Button.AnimatedContainer(
                        visible = addPostButtonVisible,
                        modifier = Modifier.width(140.dp).align(Alignment.BottomCenter),
                        slideAnimationSpec = NavigationTransition.spaceButtonAppearAnimationSpec(),
                        fadeAnimationSpec = NavigationTransition.spaceButtonAppearAnimationSpec(),
                        bottomSpace = 18.dp + (if (viewModel.handleNavBar) navBarHeight else 0.dp),
                    ) {
                        UI.Button.IconButton(
                            text = "SpaceAddPostButton".localized,
                            action = viewModel.listener::onAddPostClick,
                            iconRes = com.solroro.studio.R.drawable.space_plus_icon,
                            background = AppColor.accent4,
                        )
                    }
                    // Re-evaluated once the feed content has loaded
                    LaunchedEffect(Unit, viewModel.contentLoaded) { shown.value = viewModel.contentLoaded }
                }
            }
            // Drawn after the feed, this backdrop covers the status bar plus toolbar height. Its
            // own alpha lets it fade separately from the background image.
            Box(
                modifier = Modifier.alpha(viewModel.toolbarBackgroundAlpha.value).background(AppColor.backgroundMain).fillMaxWidth().height(statusBarHeight + toolbarHeight),
            )
            // Drawn over the backdrop, and statusBarsPadding moves it below the system status bar.
            ToolbarView(viewModel.toolbarConfig, Modifier.statusBarsPadding())
            if (viewModel.screenHost == SpaceScreenHost.Home) {
                // On Home the featured title is tappable and shows the spaces info popup. The outer
                // padding is 7 dp short of the status bar and the inner box adds 7 dp back. As a
                // result the title row starts at the status bar while the 44 dp info icon at
                // TopEnd sits 7 dp higher.
                Box(
                    modifier = Modifier.padding(top = UI.statusBarHeight - 7.dp).align(Alignment.TopCenter).noRippleClickable(viewModel.listener::onInfoClick),
                ) {
                    Box(modifier = Modifier.padding(top = 7.dp).height(44.dp), contentAlignment = Alignment.Center) {
                        UI.TextView(text = "SpaceFeaturedScreenTitle".localized, modifier = Modifier.padding(horizontal = 32.dp), style = AppTextStyle.button1, color = AppColor.accent2)
                    }
                    Box(modifier = Modifier.size(44.dp).align(Alignment.TopEnd), contentAlignment = Alignment.Center) {
                        Image(painter = painterResource(com.solroro.studio.R.drawable.featured_spaces_info), contentDescription = null, modifier = Modifier)
                    }
                }
            }
            // The row is inset 50 dp on each side, leaving room at the ends for toolbar items.
            if (viewModel.screenHost == SpaceScreenHost.ParentSpaces) {
                Row(
                    modifier = Modifier.statusBarsPadding().height(toolbarItemHeight).padding(start = 50.dp, end = 50.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill false lets the name shrink and ellipsize so the following
                    // title stays visible. The trailing space separates the two texts.
                    UI.TextView(
                        text = "${viewModel.spaceAuthorName} ",
                        modifier = Modifier.weight(1f, fill = false),
                        style = AppTextStyle.subtitle3,
                        color = AppColor.foreground1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    UI.TextView(text = "SpaceUserTitle".localized("").toString(), modifier = Modifier, style = AppTextStyle.subtitle3, color = AppColor.foreground1)
                }
            }
        }
    }
    // The selector fades in and out over 300 ms above the main page, and it hides the add-post
    // button while shown.
    AnimatedVisibility(
        visible = viewModel.postMethodSelectorVisible,
        enter = fadeIn(animationSpec = tween(durationMillis = 300)),
        exit = fadeOut(animationSpec = tween(durationMillis = 300)),
    ) {
        PostMethodSelectorView(viewModel.handleNavBar, viewModel.listener::onPostMethodSelectorCancel, viewModel.listener::onAddPostCameraClick, viewModel.listener::onAddPostGalleryClick)
    }
    // Enter and exit transitions come from the state, so the state decides how this view arrives
    // and leaves.
    AnimatedVisibility(
        visible = viewModel.addSpacePostViewVisible,
        enter = viewModel.addPostInAnimation,
        exit = viewModel.addPostOutAnimation,
    ) {
        AddSpacePostView(applyNavigationBarsPadding = viewModel.handleNavBar, onCancel = viewModel.listener::onAddPostClose, onPictureTaken = viewModel.listener::onPictureTaken, imagePickedFromGallery = viewModel.imagePickedFromGallery)
    }
    // The caption view fades in over 160 ms but disappears at once, with no exit animation.
    AnimatedVisibility(
        visible = viewModel.addCaptionViewVisible,
        enter = fadeIn(animationSpec = tween(durationMillis = 160)),
        exit = ExitTransition.None,
    ) {
        // Copying into locals allows the smart cast on mutable properties. If either value is
        // null, the visible container stays empty.
        val localSpaceId = viewModel.spaceId
        val localPicture = viewModel.takenPicture
        if (localSpaceId != null && localPicture != null) {
            AddCaptionView(spaceId = localSpaceId.rawValue, bitmap = localPicture, contentType = AddCaptionViewContentType.Image, showNavigationBarPadding = viewModel.handleNavBar, onCancel = viewModel.listener::onAddCaptionCancel, onSuccess = viewModel.listener::onAddCaptionSuccess)
        }
    }
    AnimatedVisibility(
        visible = viewModel.postCommentsViewVisible,
        enter = NavigationTransition.slideInRightAnimation,
        exit = NavigationTransition.slideOutRightAnimation,
    ) {
        // Receives the selected post, access level and listener callbacks, and always opens in
        // Comments mode.
        SpaceCommentsRepliesView(spacePostId = viewModel.selectedPostId.rawValue, spaceId = viewModel.commentsSpaceId?.rawValue ?: "", experienceId = viewModel.expId, host = viewModel.screenHost, isViewVisible = viewModel.postCommentsViewVisible, backHandler = viewModel.listener::onChildScreenBack, spacePostAccessLevel = viewModel.spacePostAccessLevel, commentAdded = viewModel.listener::newCommentAdded, commentDeleted = viewModel.listener::commendDeleted, onSubscribeFlowEnd = viewModel.listener::onRepliesSubscribeFlowEnd, initialMode = SpaceCommentsMode.Comments)
    }
    // Shown only when the flag is set and an image is selected.
    AnimatedVisibility(
        visible = viewModel.imagePreviewVisible && viewModel.selectedArtworkImage != null,
        enter = NavigationTransition.slideInRightAnimation,
        exit = NavigationTransition.slideOutRightAnimation,
    ) {
        // The null check is repeated because the content stays composed during the exit slide,
        // when the image may already be cleared.
        viewModel.selectedArtworkImage?.let { artworkImage ->
            ArtworkImagePreview(
                artworkImage,
                0,
                false,
                onBack = { _: Int -> viewModel.listener.onChildScreenBack() },
                isEditTool = false,
                onEditClick = {},
                onDeleteClick = {},
                onShareClick = { uri, _ -> viewModel.listener.onSelectedImageShareClick(uri) },
            )
        }
    }
    // Drawn last so the loading spinner covers every other layer.
    SpinnerView(state = viewModel.loadingState.value)
}

/*
 * Shows a full-screen overlay where the user picks the camera or the gallery to add a post, or
 * dismisses the choice. A dimmed backdrop fills the screen and calls onCancel when tapped. Above
 * it, a two-option capsule and a close button slide up from the bottom. The back key also calls
 * onCancel. The composable never hides itself, so the caller must remove it from composition after
 * any callback fires.
 */
/**
 * When hasNavigationBar is true, the selector sits UI.navBarHeight plus 8dp above the bottom edge,
 * so it clears the bar; otherwise it sits only 8dp up.
 */
@Composable
fun PostMethodSelectorView(
    hasNavigationBar: Boolean,
    onCancel: () -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
) {
    // Starts false so that AnimatedVisibility sees a change to true and runs its enter animation;
    // starting at true would show the selector at once with no animation.
    var visible by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once after the first composition and is not restarted on
    // recomposition.
    LaunchedEffect(Unit) { visible = true }

    // Later children of a Box are drawn above earlier ones and get touches first, so the buttons
    // take their own taps while other taps fall through to the backdrop.
    Box(Modifier.fillMaxSize()) {
        // Dimmed background
        Box(
            Modifier
                .fillMaxSize()
                .background(AppColor.blackOverlayColor)
                .noRippleClickable(onCancel)
        )

        // Selector with animation
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (hasNavigationBar) UI.navBarHeight + 8.dp else 8.dp),
            enter = fadeIn(NavigationTransition.spaceButtonAppearAnimationSpec())
                .plus(slideIn(NavigationTransition.spaceButtonAppearAnimationSpec()) { IntOffset(0, it.height) })
        ) {
            // This content fades in while sliding up from an offset equal to its own full height,
            // with both using the same animation spec.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Selector button (capsule with 2 options)
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .width(212.dp)
                        .height(70.dp)
                        .clip(RoundedCornerShape(35.dp))
                        .background(AppColor.accent5)
                ) {
                    // Camera button
                    Box(
                        Modifier.fillMaxSize().weight(1f).noRippleClickable(onCameraClick)
                    ) {
                        // Each half has weight 1f in the 212dp row, so each is 106dp wide. The 3dp
                        // start and top padding shifts this content toward the middle and down.
                        AddPostSelectorButtonContent(
                            getLocalized("SpaceAddPostCameraButton"),
                            R.drawable.space_add_post_selector_camera,
                            Modifier.align(Alignment.Center).padding(start = 3.dp, top = 3.dp)
                        )
                    }
                    // Gallery button
                    Box(
                        Modifier.fillMaxSize().weight(1f).noRippleClickable(onGalleryClick)
                    ) {
                        // Mirrors the camera half: the 3dp end padding shifts this content toward
                        // the middle, and the top padding shifts it down.
                        AddPostSelectorButtonContent(
                            getLocalized("SpaceAddPostGalleryButton"),
                            R.drawable.space_add_post_selector_gallery,
                            Modifier.align(Alignment.Center).padding(top = 3.dp, end = 3.dp)
                        )
                    }
                }

                // Fixed 7dp gap between the capsule and the 44dp close target below it.
                Spacer(Modifier.height(7.dp))

                // Dismiss button
                Box(
                    modifier = Modifier.size(44.dp).noRippleClickable(onCancel),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.space_post_method_close),
                        contentDescription = null
                    )
                }
            }
        }
    }

    // Close on back press
    BackHandler { onCancel() }
}

/*
 * Builds parts of the space feed screen: a labeled icon column for post-selector buttons, and a
 * private feed that shows posts in a lazy column with an optional placeholder post composed on
 * top. The list items and the placeholder share one pinch-to-zoom controller, whose overlay is
 * placed using the feed's top Y, measured on first layout.
 */
/**
 * Stacks the icon above its centered label with a 4dp gap; the image has no content description,
 * so only the label is announced.
 */
@Composable
fun AddPostSelectorButtonContent(text: String, imageRes: Int, modifier: Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(id = imageRes), contentDescription = null)
        Spacer(modifier = Modifier.height(4.dp))
        UI.TextView(text, style = AppTextStyle.body3, color = AppColor.contrastForeground1)
    }
}

@Composable
private fun SpaceFeed(
    state: SpaceUIState,
    values: PaddingValues
) {
    val context: Context = LocalContext.current
    // -1f marks "not measured yet", so the overlay receives -1f until the first layout reports a
    // real root Y.
    var placeholderTopY by remember { mutableFloatStateOf(-1f) }
    // One controller serves every list item and the placeholder, so they all share this single
    // overlay, which is given a zIndex of 100f.
    val pinchToZoomController = pinchToZoomOverlayView(placeholderTopY, Modifier.zIndex(100f))

    LazyColumn(
        // Records the feed's top position in the root once, on first layout
        modifier = Modifier.onGloballyPositioned { layoutCoordinates ->
            if (placeholderTopY == -1f) {
                placeholderTopY = layoutCoordinates.positionInRoot().y
            }
        },
        state = state.listState,
        contentPadding = values,
    ) {
        // Keys are list positions, not post identities, so inserting a post at index 0 shifts
        // every key and items rebind by position.
        itemsIndexed(items = state.items, key = { index, _ -> index }) { index, post ->
            // Only the row at playingIndex plays its video; Home and author feeds mix experiences,
            // so their posts offer a visit to the experience.
            SpaceFeedItem(
                post,
                state.playingIndex == index,
                index == state.items.size - 1,
                state.listener::onCommentsButtonClick,
                state.showDeleteButtonForPost(post),
                state.listener::onPostDeleteButtonClick,
                state.showReplyButton,
                pinchToZoomController,
                { state.listener.onVisitExperienceClick(index) },
                { name -> state.listener.onAuthorClick(index, name) },
                state.screenHost == SpaceScreenHost.Home || state.screenHost == SpaceScreenHost.ParentSpaces,
                true,
                state.listState,
                onDetailsClick = { state.listener.onItemClick(index) },
                modifier = Modifier
            )
        }
    }

    // Composed after the list, the placeholder draws over it and reuses the list's content
    // padding; it always passes true as its third argument.
    if (state.showPlaceholder.value) {
        SpaceFeedItem(
            state.placeholderPost,
            false,
            true,
            {},
            false,
            {},
            false,
            pinchToZoomController,
            {},
            {},
            false,
            false,
            state.listState,
            modifier = Modifier.padding(values)
        )
    }
}

/*
 * Renders one media item of a space post inside the caller's box, choosing a view by the item's
 * type. Images sit in a full-width square inside a pinch-to-zoom wrapper driven by the shared
 * controller. Videos play in an embedded player in a square frame, with the poster image drawn
 * over it. The caller's isPlay flag starts and stops the player, while local state hides the
 * poster.
 */
@Composable fun SpaceMediaItem(
    item: SpacePostDomainModel.SpaceMediaItem?,
    pinchToZoomController: PinchToZoomController,
    isPlay: Boolean,
    modifier: Modifier
) {
    Box(modifier = modifier) {
        // A null item still emits the outer box, so the slot keeps its modifier size but shows
        // nothing.
        if (item != null) {
            // Types other than Image and Video render nothing.
            when (item.type) {
                SpaceMediaItemType.Image -> SpaceMediaItemImage(item, pinchToZoomController)
                SpaceMediaItemType.Video -> SpaceMediaItemVideo(item, isPlay)
                else -> {}
            }
        }
    }
}

@Composable fun SpaceMediaItemImage(
    item: SpacePostDomainModel.SpaceMediaItem?,
    pinchToZoomController: PinchToZoomController? = null
) {
    // A null item draws nothing.
    if (item == null) return
    // Without a controller (the comments header) the image is shown square and not zoomable.
    if (pinchToZoomController == null) {
        ImageView(item.url, Modifier.fillMaxWidth().aspectRatio(1f), placeholderColor = AppColor.background1)
        return
    }
    // Full width with an aspect ratio of 1 gives a square, e.g. 360 wide makes 360 tall.
    PinchToZoomView(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        controller = pinchToZoomController
    ) {
        ImageView(
            item.url,
            Modifier.fillMaxSize(),
            placeholderColor = AppColor.background1,
            skipFade = isOverlay
        )
    }
}

@Composable fun SpaceMediaItemVideo(
    item: SpacePostDomainModel.SpaceMediaItem?,
    isPlay: Boolean
) {
    // This state starts false and only the onPlay callback sets it, to true. It is never reset
    // here, so the poster stays hidden after the first playback even if isPlay later turns false.
    var isPlaying by remember { mutableStateOf(false) }

    // Clipping to a rectangle keeps the player surface within the square bounds.
    Box(modifier = Modifier.aspectRatio(1f).clip(RectangleShape)) {
        ExoPlayerEmbeddedView(
            uri = item?.url,
            playWhenReady = isPlay,
            onVideoPrepared = { _, _ -> isPlaying = true }
        )

        // The poster covers the player until the player reports playback.
        if (!isPlaying) {
            ImageView(
                item?.poster,
                Modifier.fillMaxSize()
            )
        }
    }
}

/*
 * Renders one post as a Compose column with three parts. At the top is the author header. Below it
 * is a tappable body holding the first media item, an optional visit overlay, the message and a
 * comment summary. Fixed spacing closes the item. Every user action goes out through callbacks,
 * most of them given the post itself, so the only state kept here is the remembered interaction
 * source behind the body's click handling.
 */
// One post in the space feed: author row, media area, message and comment line.
@Composable
fun SpaceFeedItem(
    feedItem: SpacePostDomainModel,
    showMedia: Boolean,
    isFooterVisible: Boolean,
    onCommentsButtonClick: (SpacePostDomainModel) -> Unit,
    isShowDeleteButton: Boolean,
    onPostDeleteButtonClick: (SpacePostDomainModel) -> Unit,
    showCommentsWhenEmpty: Boolean,
    pinchToZoomController: PinchToZoomController,
    onVisitExperienceClick: () -> Unit,
    onAuthorClick: (String) -> Unit,
    showVisitExperience: Boolean,
    showCreatedAt: Boolean,
    listState: LazyListState,
    onDetailsClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The whole body column uses this modifier, so a tap on the media, the message or the comment
    // line calls onCommentsButtonClick with this post. Setting indication to null removes the
    // ripple. Because the modifier is composed, remember keeps one MutableInteractionSource per
    // use site across recompositions.
    val noRippleClick = Modifier.composed {
        clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onCommentsButtonClick(feedItem) }
        )
    }
    Column(
        modifier = modifier
    ) {
        // The header sits outside noRippleClick, so taps on the author or the delete button do not
        // also open comments. Passing null for createdAt when showCreatedAt is false hides the
        // timestamp, and isPlaceholder is forwarded as isCompact.
        SpaceAuthorView(
            authorId = feedItem.spaceAuthorId.rawValue,
            showDelete = isShowDeleteButton,
            onDeletePostButtonClick = { onPostDeleteButtonClick(feedItem) },
            isCompact = feedItem.isPlaceholder,
            time = if (showCreatedAt) feedItem.createdAt else null,
            onAuthorClick = onAuthorClick
        )

        Spacer(modifier = Modifier.height(6.dp))
        Column(
            modifier = noRippleClick
        ) {
            // IntrinsicSize.Min makes the box take its content's minimum intrinsic height, so the
            // overlay's BottomCenter alignment lines up with the bottom edge of the media.
            Box(
                modifier = Modifier.height(IntrinsicSize.Min),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the first media item is shown. getOrNull passes null for an empty list
                // instead of throwing.
                SpaceMediaItem(
                    feedItem.mediaItems.getOrNull(0),
                    pinchToZoomController,
                    showMedia,
                    Modifier
                )

                if (showVisitExperience) {
                    VisitExperienceOverlay(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                        onClick = onVisitExperienceClick
                    )
                }
            }
            // The message is skipped only when it is exactly empty, so whitespace-only text still
            // renders. Long text stops at five lines with an ellipsis.
            if (feedItem.message != "") UI.TextView(
                text = feedItem.message,
                modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 22.dp),
                style = AppTextStyle.body2,
                color = AppColor.midtone1,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis
            )
            // The comment row appears when the post has comments or when the caller asks for it
            // anyway. For example, a count of 0 with showCommentsWhenEmpty true shows the
            // add-comment prompt without an icon.
            if (feedItem.commentsCount > 0 || showCommentsWhenEmpty) {
                Column {
                    Spacer(modifier = Modifier.height(14.dp))

                    Row(
                        modifier = Modifier.padding(start = 22.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The icon and its 8dp gap appear only when there is at least one comment.
                        if (feedItem.commentsCount > 0) {
                            Image(
                                painter = painterResource(R.drawable.space_comments),
                                contentDescription = null,
                                modifier = Modifier.padding(top = 2.dp),
                                colorFilter = ColorFilter.tint(AppColor.accent3)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        // A count of 1 picks the singular key and 2 or more the plural key, each
                        // localized with the count as its argument. Any count that is not positive
                        // falls through to the add-comment key.
                        UI.TextView(
                            text = if (feedItem.commentsCount > 0) (if (feedItem.commentsCount == 1) "SpaceFeedItemCommentLabel" else "SpaceFeedItemCommentsLabel").localized(feedItem.commentsCount).toString() else "SpaceFeedItemAddComment".localized,
                            style = AppTextStyle.button5,
                            color = AppColor.accent3
                        )
                    }
                }
            }
        }
        // The item ends with a fixed 30dp gap, which belongs to the item's own height rather than
        // to the list's spacing.
        Spacer(modifier = Modifier.height(30.dp))
    }
}

/*
 * Draws a gradient over the bottom of a space post, with a tappable label and icon in the
 * bottom-left corner that call the caller's click handler. A Box stacks the two children, so the
 * Row sits on top of the gradient image.
 */
// Overlay that layers a bottom gradient and a tappable "visit experience" label
// with its button icon over a space post.
@Composable
fun VisitExperienceOverlay(
    modifier: Modifier,
    onClick: () -> Unit
) {
    // IntrinsicSize.Min sizes the Box to the smallest height its children need, so the gradient
    // and the row together set the overlay's height.
    Box(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
    ) {
        // Drawn first, so it sits beneath the row. It is stretched to the full width and shown at
        // half opacity. A null description keeps it out of accessibility.
        Image(
            painter = painterResource(R.drawable.space_post_bottom_gradient),
            contentDescription = null,
            modifier = Modifier
                .alpha(0.5f)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // noRippleClickable comes before padding, so the 22dp and 16dp padding is part of the tap
        // area. Only this row responds to taps, not the gradient.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .noRippleClickable(onClick)
                .padding(
                    horizontal = 22.dp,
                    vertical = 16.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is looked up through the localized extension on this key.
            Text(
                text = "SpaceVisitExperienceButton".localized,
                color = AppColor.foreground1,
                style = LocalTypography.current.oswaldRegular_14_spacing_1_4_lineHeight_22.composeStyle
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The offset moves the icon 1dp down without changing its measured size, so the row's
            // layout is unaffected.
            Image(
                painter = painterResource(R.drawable.visit_experience_btn),
                contentDescription = null,
                modifier = Modifier.offset(y = 1.dp)
            )
        }
    }
}
