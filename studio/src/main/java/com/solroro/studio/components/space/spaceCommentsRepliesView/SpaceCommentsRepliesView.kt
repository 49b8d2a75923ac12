/*
 * Shows a two-level comments screen for one space post. A comments feed and a replies feed sit
 * side by side and slide horizontally as the mode changes, over a square media backdrop, with a
 * send-text field, a fading toolbar and an image preview on top. All state lives in the ui state
 * of a view model keyed per post. On each composition the composable writes its coroutine scope
 * and back callback into that state, then reads mode, visibility and alpha fields from it. User
 * actions go to uiState.listener, and the keyboard height from IME insets becomes both a bottom
 * spacer and show/hide notifications.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.R
import com.solroro.studio.components.ExoPlayerEmbeddedView
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.space.SpaceMediaItemImage
import com.solroro.studio.components.space.SpaceMediaItemVideo
import com.solroro.studio.components.space.components.SendTextView
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsFeedView.CommentView
import com.solroro.studio.components.space.spaceCommentsFeedView.SpaceCommentsFeedView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarItemView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.components.toolbar.toolbarItemHeight
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.components.SpinnerView
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.artworkImagePreview.ArtworkImagePreview
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toDp
import kotlin.math.max

/**
 * isViewVisible decides whether the navigation bar height is reserved below the input area and
 * added to the height reported to the feeds; initialMode and the callbacks reach the view model
 * only through its factory.
 */
@Composable
fun SpaceCommentsRepliesView(
    spacePostId: String,
    spaceId: String,
    experienceId: ExperienceId?,
    host: SpaceScreenHost?,
    isViewVisible: Boolean,
    backHandler: () -> Unit,
    spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel?,
    commentAdded: () -> Unit,
    commentDeleted: () -> Unit,
    onSubscribeFlowEnd: () -> Unit,
    initialMode: SpaceCommentsMode,
) {

    // The key contains spacePostId, so each post gets its own view model in the owner's store. As
    // usual for viewModel(), the factory runs only when that instance is first created. Changed
    // arguments or callbacks on later compositions therefore do not reach an existing instance.
    val viewModel = viewModel<SpacePostCommentsRepliesViewModel>(
        key = "SpacePostCommentsRepliesViewModel" + spacePostId,
        factory = SpacePostCommentsRepliesViewModelFactory(
            rootSpaceItemId = spacePostId,
            spaceId = spaceId,
            experienceId = experienceId?.rawValue,
            screenHost = host,
            spacePostAccessLevel = spacePostAccessLevel,
            onCommentAdded = commentAdded,
            onCommentDeleted = commentDeleted,
            initialMode = initialMode,
            parentOnSubscribeFlowEnd = onSubscribeFlowEnd
        )
    )
    val uiState = viewModel.uiState

    // Both assignments run on every recomposition, so the state always holds this composition's
    // scope and the newest backHandler lambda. rememberCoroutineScope returns the same scope for
    // as long as the composable stays in composition.
    uiState.screenScope = rememberCoroutineScope()
    uiState.parentBackHandler = backHandler

    // Keyed on Unit, so this runs once each time the view enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) {
        uiState.listener.onScreenVisible()
    }

    // Pixels reserved under the input area for the navigation bar, or none while the view is not
    // visible.
    val safePaddingBottom = if(isViewVisible) UI.navBarHeight.toPx() else 0f

    // Both feeds fade to 0 while the comment-to-reply preview is shown and back to 1 when it
    // closes, over 300 ms.
    val commentToReplyAlpha = animateFloatAsState(
        targetValue = if(uiState.commentToReplyVisible) 0f else 1f,
        animationSpec = tween(300),
        label = "",
    )

    // Three cases, checked in order. An empty feed in Comments mode shows the backdrop fully. The
    // reply preview uses the default alpha. Otherwise the toolbar values blend in: with image
    // alpha 0.5, default 0.6, toolBarAlpha 0.5 and toolBarBackgroundAlpha 0, the result is (0.5 +
    // 0.4 * 0.5) * 1 = 0.7. When toolBarBackgroundAlpha reaches 1 the backdrop goes to 0.
    val backgroundImageAlphaValue = if(uiState.mode == SpaceCommentsMode.Comments && uiState.commentsFeedEmpty) {
        1f
    }
    else if(uiState.commentToReplyVisible) {
        uiState.backgroundDefaultAlpha
    }
    else {
        (uiState.backgroundImageAlpha.value + ((1f - uiState.backgroundDefaultAlpha) * (1f - uiState.toolBarAlpha))) * (1f - uiState.toolBarBackgroundAlpha)
    }

    // A short 100 ms tween, so a switch between the three cases eases in rather than snapping.
    val backgroundImageAlpha = animateFloatAsState(
        targetValue = backgroundImageAlphaValue,
        animationSpec = tween(100),
        label = "",
    )

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Read once, so the type check and the branch that draws the item use the same reference.
        val mediaItem = uiState.mediaItem
        // A square backdrop as wide as the container, drawn first so everything else lies over it.
        Box(
            modifier = Modifier
                .alpha(backgroundImageAlpha.value)
                .fillMaxWidth()
                .aspectRatio(1f),
        ) {
            // A null item or any other type draws no media, but the gradient below is still drawn.
            when(mediaItem?.type) {
                SpacePostDomainModel.SpaceMediaItemType.Image -> {
                    SpaceMediaItemImage(mediaItem)
                }
                SpacePostDomainModel.SpaceMediaItemType.Video ->{
                    SpaceMediaItemVideo(mediaItem, true)
                }
                else -> {}
            }
            // The gradient is flipped vertically by scaleY = -1, and its alpha is 20% of
            // toolBarAlpha. For example, a toolbar alpha of 0.5 gives 0.1.
            Image(
                modifier = Modifier.alpha(uiState.toolBarAlpha * 0.2f)
                    .fillMaxWidth()
                    .scale(scaleX = 1f, scaleY = -1f),
                painter = painterResource(R.drawable.comments_image_gradient),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
            )
        }

        // One spec shared by both feed offsets, so on a mode change they move in lockstep with the
        // same ease-in-out curve.
        val slideAnimationSpec = tween<Dp>(300, easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f))

        // The top-level comments feed is always in Comments mode with no model. It sits at x = 0
        // in Comments mode and one screen width to the left otherwise. Its bottom padding is
        // sendTextViewHeight (pixels, including the nav bar when visible) in dp plus 14 dp, so the
        // last item clears the input field.
        SpaceCommentsFeedView(
            spacePostId = uiState.spacePostId,
            spaceId = spaceId,
            experienceId = experienceId,
            bottomPadding = uiState.sendTextViewHeight.toDp() + 14.dp,
            snackbarPosition = if(host == SpaceScreenHost.ExpPage) SnackbarPosition.Low else SnackbarPosition.High,
            mode = SpaceCommentsMode.Comments,
            model = null,
            onCommentDeleted = uiState.listener::onCommentDeleted,
            onCommentClick = uiState.listener::onCommentClick,
            onReplyBtnClick = uiState.listener::onReplyBtnClick,
            onVisibilityChanged = uiState.listener::onCommentsFeedLoaded,
            loadingStateListener = uiState.listener::onFeedLoadingStateChanged,
            active = uiState.commentsFeedActive,
            host = host,
            controller = uiState.commentsFeedController,
            onOverscrollPercentageChanged = uiState.listener::onFeedOverscrollPercentageChanged,
            onFirstItemScrollPercentageChanged = uiState.listener::onFeedFirstItemScrollPercentageChanged,
            onTopPaddingClick = uiState.listener::onBackgroundClick,
            onCommentsCountChanged = uiState.listener::onCommentsCountChanged,
            onAuthorClick = uiState.listener::onAuthorClick,
            modifier = Modifier
                .offset(
                    x = animateDpAsState(
                        targetValue = if(uiState.mode == SpaceCommentsMode.Comments) 0.dp else -UI.screenWidth.toDp(),
                        animationSpec = slideAnimationSpec,
                        label = "",
                    ).value,
                )
                .alpha(commentToReplyAlpha.value),
        )

        // The replies feed uses the original id of the reply root comment, which is null until a
        // root is chosen. It waits one screen width to the right outside Replies mode. A mode
        // change animates both offsets at once, so one feed pushes the other off screen. The
        // callbacks match the comments feed except onVisibilityChanged.
        SpaceCommentsFeedView(
            spacePostId = uiState.replyRootComment?.original?.id,
            spaceId = spaceId,
            experienceId = experienceId,
            bottomPadding = uiState.sendTextViewHeight.toDp() + 14.dp,
            snackbarPosition = if(host == SpaceScreenHost.ExpPage) SnackbarPosition.Low else SnackbarPosition.High,
            mode = SpaceCommentsMode.Replies,
            model = uiState.replyRootComment?.original,
            onCommentDeleted = uiState.listener::onCommentDeleted,
            onCommentClick = uiState.listener::onCommentClick,
            onReplyBtnClick = uiState.listener::onReplyBtnClick,
            onVisibilityChanged = uiState.listener::onRepliesFeedLoaded,
            loadingStateListener = uiState.listener::onFeedLoadingStateChanged,
            active = uiState.repliesFeedActive,
            host = host,
            controller = uiState.repliesFeedController,
            onOverscrollPercentageChanged = uiState.listener::onFeedOverscrollPercentageChanged,
            onFirstItemScrollPercentageChanged = uiState.listener::onFeedFirstItemScrollPercentageChanged,
            onTopPaddingClick = uiState.listener::onBackgroundClick,
            onCommentsCountChanged = uiState.listener::onCommentsCountChanged,
            onAuthorClick = uiState.listener::onAuthorClick,
            modifier = Modifier
                .offset(
                    x = animateDpAsState(
                        targetValue = if(uiState.mode == SpaceCommentsMode.Replies) 0.dp else UI.screenWidth.toDp(),
                        animationSpec = slideAnimationSpec,
                        label = "",
                    ).value,
                )
                .alpha(commentToReplyAlpha.value),
        )

        // A full-screen tap target shown with the reply preview. It is composed after both feeds,
        // so it lies above them and sends taps to onBackgroundClick instead of to the feed items.
        AnimatedVisibility(
            visible = uiState.commentToReplyVisible,
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            Box(
                modifier = Modifier.fillMaxSize()
                    .noRippleClickable { uiState.listener.onBackgroundClick() },
            )
        }

        // Bottom IME inset in pixels, 0 while the keyboard is hidden. Reading it here recomposes
        // this content as the keyboard animates.
        val imePadding = WindowInsets.ime.asPaddingValues().calculateBottomPadding().toPx()
        // Integer pixels, because onSizeChanged reports an integer height that this is added to.
        val nav = UI.navBarHeight.toIntPx()

        // Remembered so the value written inside BoxWithConstraints is kept across recompositions
        // and read by the bottom spacer.
        var infosViewYPos by remember { mutableFloatStateOf(0f) }

        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Subtracting the container height from the screen height gives the space outside the
            // container. With a 2400 px screen and a 2200 px container that is 200 px, so a 900 px
            // keyboard gives infosViewYPos = 700. With no keyboard the result is negative.
            val containerHeight = maxHeight.toPx()
            val systemInsets = UI.screenHeight - containerHeight
            // Keyboard height that reaches into this container
            infosViewYPos = imePadding - systemInsets

            // Bottom arrangement stacks the reply preview, the input field and the spacer up from
            // the bottom edge.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Bottom,
            ) {

                // The reply preview and the input field are composed only while showTextField is
                // true; the bottom spacer is always composed.
                if(uiState.showTextField) {
                    // weight(1f) gives the preview all the height left above the field. It slides
                    // in from the right and back out to the right over 500 ms with the same curve
                    // as the feeds.
                    AnimatedVisibility(
                        visible = uiState.commentToReplyVisible,
                        modifier = Modifier.weight(1f).padding(bottom = 14.dp),
                        enter = slideInHorizontally(
                            animationSpec = tween(500, easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)),
                            initialOffsetX = { it },
                        ),
                        exit = slideOutHorizontally(
                            animationSpec = tween(500, easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)),
                            targetOffsetX = { it },
                        ),
                    ) {
                        // Draws nothing if no comment is set, for example while the exit animation
                        // runs.
                        val commentToReply = uiState.commentToReply ?: return@AnimatedVisibility
                        // A fixed 300 dp box that scrolls. Bottom arrangement places a short
                        // comment right above the field, and a long one can be scrolled.
                        Column(
                            modifier = Modifier
                                .height(300.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Bottom,
                        ) {
                            // A read-only copy of the comment: every callback is a no-op. The last
                            // flag is true in Comments mode or when the comment is a root.
                            CommentView(
                                commentToReply,
                                false,
                                false,
                                { },
                                { },
                                { },
                                null,
                                { },
                                uiState.mode == SpaceCommentsMode.Comments || commentToReply.isRoot,
                                Modifier,
                            )
                        }
                    }

                    // Local dp height, used only to size the tap catcher below to the send view.
                    var sendTextViewHeight by remember { mutableStateOf(0.dp) }
                    Box {
                        SendTextView(
                            Modifier
                                .background(AppColor.backgroundMain)
                                .onSizeChanged { size ->
                                    sendTextViewHeight = size.height.toDp()
                                    // Pixels reported to the ui state, plus the nav bar while
                                    // visible. A 120 px field with a 66 px nav bar gives 186,
                                    // which both feeds turn into their bottom padding.
                                    uiState.sendTextViewHeight = size.height + if(isViewVisible) nav else 0
                                },
                            uiState.captionText,
                            uiState.placeholderText,
                            uiState::captionTextChanged,
                            uiState.replyUserNickname,
                            uiState.sendTextViewEnabled,
                            AppTextStyle.body13,
                            onButtonSendClick = uiState.listener::onBtnSend,
                            controller = uiState.editTextController,
                            maxLines = uiState.maxTextLength,
                        )

                        // Catches taps on the send view while it is disabled
                        if(!uiState.sendTextViewEnabled) {
                            // Declared after SendTextView in the same Box, so it covers the field
                            // at full width and the measured height and takes the taps first.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(sendTextViewHeight)
                                    .noRippleClickable(uiState.listener::onSendTextClick),
                            )
                        }
                    }
                }

                // The bottom spacer takes the larger of the nav bar reserve and the keyboard
                // overlap, keeping the field above whichever is taller. With 66 and 700 it is 700
                // px. When the keyboard is hidden the overlap is negative, so the nav reserve (or
                // 0) wins.
                Box(
                    modifier = Modifier
                        .background(AppColor.backgroundMain)
                        .fillMaxWidth()
                        .height(max(safePaddingBottom, infosViewYPos).toDp()),
                )
            }
        }

        // The toolbar layer fades as a whole with toolBarAlpha. The image preview inside it is
        // therefore also drawn at that alpha.
        Box(
            modifier = Modifier
                .alpha(uiState.toolBarAlpha)
                .fillMaxWidth(),
        ) {
            AnimatedVisibility(
                visible = !uiState.commentToReplyVisible,
                enter = fadeIn(animationSpec = tween(300)),
                exit = fadeOut(animationSpec = tween(300)),
            ) {
                // The background spans the status bar plus the toolbar and fades separately by
                // toolBarBackgroundAlpha. It hides while the reply preview is up.
                Box(
                    modifier = Modifier
                        .alpha(uiState.toolBarBackgroundAlpha)
                        .fillMaxWidth()
                        .height(toolbarHeight + UI.statusBarHeight)
                        .background(AppColor.backgroundMain),
                )
            }

            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .height(toolbarItemHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button stays visible in every state and uses the same onBackPress as
                // the system back handler below.
                ToolbarItemView(
                    style = ToolbarConfig.Style.Light,
                    config = ToolbarItemConfig.back(
                        uiState.listener::onBackPress,
                    ),
                ) { }

                // The title hides while the reply preview is shown; the back button beside it
                // stays.
                AnimatedVisibility(
                    visible = !uiState.commentToReplyVisible,
                    enter = fadeIn(animationSpec = tween(300)),
                    exit = fadeOut(animationSpec = tween(300)),
                ) {

                    when(uiState.mode) {

                        SpaceCommentsMode.Comments -> {
                            // The avatar and name form one tap target for the main author.
                            // weight(1f, fill = false) on the name lets it ellipsize without
                            // stretching the row.
                            Row(
                                modifier = Modifier
                                    .height(toolbarItemHeight)
                                    .noRippleClickable(uiState.listener::onMainAuthorClick),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {

                                with(UI) { Spacer(8.dp) }

                                ImageView(
                                    uri = uiState.spaceAuthorUIState?.imageUrl,
                                    modifier = Modifier.size(36.dp).clip(CircleShape),
                                )

                                with(UI) { Spacer(10.dp) }

                                // Shows an empty name until the author state is available.
                                UI.TextView(
                                    text = uiState.spaceAuthorUIState?.authorName ?: "",
                                    modifier = Modifier.weight(1f, fill = false),
                                    style = AppTextStyle.body9,
                                    color = AppColor.foreground1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }

                        SpaceCommentsMode.Replies -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {

                                with(UI) { Spacer(4.dp) }

                                // The title text comes from a localized lookup of this key.
                                UI.TextView(
                                    text = "SpaceCommentsRepliesTopTitle".getLocalized(),
                                    modifier = Modifier.weight(1f, fill = false),
                                    style = AppTextStyle.body9,
                                    color = AppColor.foreground1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }

            // Shown only when the flag is set and an image is selected. It slides in and out from
            // the right using the app's navigation transitions.
            AnimatedVisibility(
                visible = uiState.imagePreviewVisible && uiState.selectedArtworkImage != null,
                enter = NavigationTransition.slideInRightAnimation,
                exit = NavigationTransition.slideOutRightAnimation,
            ) {

                // The let leaves the content empty if the image turns null, for example during the
                // exit animation. The preview starts at index 0, editing and sharing are turned
                // off, and a share click forwards only the uri.
                uiState.selectedArtworkImage?.let { selectedArtworkImage ->

                    ArtworkImagePreview(
                        selectedArtworkImage,
                        0,
                        onBack = { _ ->
                            uiState.listener.onChildScreenBack()
                        },
                        isEditTool = false,
                        isCanShare = false,
                        onEditClick = { },
                        onDeleteClick = { },
                        onShareClick = { uri, _ -> uiState.listener.onSelectedImageShareClick(uri) },
                    )
                }
            }
        }

        // Keyed on the pixel inset, so it reruns on each change. While the keyboard animates,
        // onKeyboardVisible can fire once per nonzero value; onKeyboardHide fires only when the
        // inset is back at exactly 0.
        LaunchedEffect(imePadding) {
            if(imePadding == 0f) {
                uiState.listener.onKeyboardHide()
            }
            else {
                uiState.listener.onKeyboardVisible()
            }
        }
    }

    // Composed after the main Box, so the spinner sits over the whole screen.
    SpinnerView(
        state = uiState.loadingState,
    )

    // System back is off while the dialog box is visible, leaving back presses to the dialog.
    // Otherwise it goes to the same onBackPress as the toolbar button.
    BackHandler(
        enabled = !uiState.dialogBoxSvc.uiState.visible.value,
        onBack = uiState.listener::onBackPress,
    )
}
