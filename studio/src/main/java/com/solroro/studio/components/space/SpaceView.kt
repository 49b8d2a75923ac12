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
import com.solroro.studio.utils.compose.noRippleClickable

/**
 * Both callbacks are optional; when null, the matching effects below run but report nothing.
 */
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
            Box(modifier = Modifier.alpha(contentAlpha).fillMaxSize()) {
                SpaceFeed(viewModel, feedPadding)
                // The add-post button exists only when showAddPostButton is set and the host is
                // neither Home nor ParentSpaces.
                if (viewModel.showAddPostButton && viewModel.screenHost != SpaceScreenHost.Home && viewModel.screenHost != SpaceScreenHost.ParentSpaces) {
                    // shown starts false so the button enters with its appear animation after
                    // loading instead of being present at once. z also hides it whenever the
                    // post-method selector is open.
                    val shown = remember { mutableStateOf(false) }
                    val z = shown.value && !viewModel.postMethodSelectorVisible
                    UI.Button.AnimatedContainer(
                        show = z,
                        modifier = Modifier.width(140.dp).align(Alignment.BottomCenter),
                        enter = NavigationTransition.spaceButtonAppearAnimationSpec(),
                        exit = NavigationTransition.spaceButtonAppearAnimationSpec(),
                        clipContent = true,
                        bottomPadding = 18.dp + (if (viewModel.handleNavBar) navBarHeight else 0.dp),
                    ) {
                        UI.Button.IconButton(
                            localized = "SpaceAddPostButton".localized,
                            onClick = viewModel.listener::addPostButtonPressed,
                            iconRes = com.solroro.studio.R.drawable.space_plus_icon,
                            accent = AppColor.accent4,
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
                // On Home the featured title is tappable and opens the featured space. The outer
                // padding is 7 dp short of the status bar and the inner box adds 7 dp back. As a
                // result the title row starts at the status bar while the 44 dp info icon at
                // TopEnd sits 7 dp higher.
                Box(
                    modifier = Modifier.padding(top = UI.statusBarHeight - 7.dp).align(Alignment.TopCenter).noRippleClickable(viewModel.listener::openHomeFeaturedSpace),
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
        PostMethodSelectorView(viewModel.handleNavBar, viewModel.listener::takePhotoButtonPressed, viewModel.listener::addExistingButtonPressed, viewModel.listener::goToSpaceButtonPressed)
    }
    // Enter and exit transitions come from the state, so the state decides how this view arrives
    // and leaves.
    AnimatedVisibility(
        visible = viewModel.addSpacePostViewVisible,
        enter = viewModel.addPostInAnimation,
        exit = viewModel.addPostOutAnimation,
    ) {
        AddSpacePostView(handleNavBar = viewModel.handleNavBar, backPressed = viewModel.listener::addPostViewBackPressed, takePhotoButtonPressed = viewModel.listener::addPostViewTookPhotoButtonPressed, pickedImage = viewModel.imagePickedFromGallery)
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
            AddCaptionView(spaceId = localSpaceId, artworkBitmap = localPicture, contentType = AddCaptionViewContentType.Image, handleNavBar = viewModel.handleNavBar, backPressed = viewModel.listener::addCaptionBackPressed, nextButtonPressed = viewModel.listener::addCaptionNextButtonPressed)
        }
    }
    AnimatedVisibility(
        visible = viewModel.postCommentsViewVisible,
        enter = NavigationTransition.slideInRightAnimation,
        exit = NavigationTransition.slideOutRightAnimation,
    ) {
        // Receives the selected post, access level and listener callbacks, and always opens in
        // Comments mode.
        SpaceCommentsRepliesView(selectedPostId = viewModel.selectedPostId, spaceId = viewModel.commentsSpaceId ?: SpaceId(""), expId = viewModel.expId, screenHost = viewModel.screenHost, handleNavBar = viewModel.handleNavBar, backPressed = viewModel.listener::commentsBackPressed, accessLevel = viewModel.spacePostAccessLevel, userProfilePressed = viewModel.listener::userProfilePressed, updateCachedPost = viewModel.listener::updateCachedPost, postLiked = viewModel.listener::postLiked, mode = SpaceCommentsMode.Comments)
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
                backPressed = { _: Int -> viewModel.listener.onChildScreenBack() },
                showActions = false,
                artworkPressed = {},
                morePressed = {},
                userProfilePressed = viewModel.listener::userProfilePressed,
                fromSpace = true,
            )
        }
    }
    // Drawn last so the loading spinner covers every other layer.
    SpinnerView(loadingState = viewModel.loadingState.value)
}
