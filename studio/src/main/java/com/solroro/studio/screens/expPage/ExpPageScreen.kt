/*
 * Builds the experience page in Compose, driven by a view model created once per navigation id and
 * the UI state it exposes. While that state's expModel is null the page shows an empty box, and
 * once loaded it fades in to a fixed header above a scrolling column of live info, action buttons,
 * gallery and description. Overlays for the experience preview, the full-screen artwork preview, a
 * timelapse dialog and a black cover are emitted after the page. Taps go either to the listener
 * carried inside the UI state or straight to the view model. The permission launcher and an
 * activity lookup reach the view model only through LaunchedEffect, so both are set after the
 * first composition.
 */
package com.solroro.studio.screens.expPage

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.AnimatedBottomActionButton
import com.solroro.studio.components.DialogBoxView
import com.solroro.studio.solroroApp.NavigationTransition
import androidx.compose.foundation.shape.RoundedCornerShape
import com.solroro.studio.components.ImageView
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.artworkImagePreview.ArtworkImagePreview
import com.solroro.studio.screens.expPage.components.ExpPageHeaderView
import com.solroro.studio.screens.expPage.components.ExpPageInfoView
import com.solroro.studio.screens.expPage.model.ExpPageModel
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPreview.ExpPreviewScreen
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.getLiveDurationString
import com.solroro.studio.utils.compose.getPublishDateString
import com.solroro.studio.utils.compose.getPublishDateTimeString
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.localized
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Entry composable for the page. It also forwards back presses and analytics visibility events to
 * the same view model.
 */
@Composable
fun ExpPageScreen(
    paramsId : ExpPageNavParams.Id
) {
    /// - View model
    val vm : ExpPageViewModel = viewModel(factory = object : ViewModelProvider.NewInstanceFactory() {
        // The factory ignores modelClass and always builds ExpPageViewModel; the cast holds
        // because viewModel is asked for that type. viewModel returns any instance already stored
        // for this owner, so the factory and its paramsId are used only on first creation.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ExpPageViewModel(paramsId) as T
        }
    })
    val uiState = vm.uiState
    val expPreviewUiState = vm.expPreviewUiState

    // The system permission result is mapped onto the view model's granted and not-allowed
    // handlers.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            vm.onNotificationPermissionGranted()
        } else {
            vm.onNotificationPermissionNotAllowed()
        }
    }
    // The launcher is remembered, so this runs once per entry into composition and hands the same
    // launcher to the view model.
    LaunchedEffect(requestPermissionLauncher) {
        vm.permissionLauncher = requestPermissionLauncher
    }
    val context = LocalContext.current
    // Re-run when the context changes, so the lambda always captures the current one; the !! means
    // the view model may call it only while that context leads to an Activity, or it throws.
    LaunchedEffect(context) {
        vm.findActivity = { context.findActivity()!! }
    }

    // - Analytics
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = vm::onScreenVisible,
        onScreenClose = vm::onScreenClose,
    )

    /// - UI
    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        statusBarColor = Color.Black,
        isLoading = uiState.experienceLoading
    ) {
        // Each new expModel value fades in over 200 ms while the previous content leaves at once.
        // The null branch gives the first loaded model a blank box to fade in from.
        AnimatedContent(
            targetState = uiState.expModel,
            transitionSpec = {
                fadeIn(animationSpec = tween(200), initialAlpha = 0f) togetherWith ExitTransition.None
            },
            label = "",
            modifier = Modifier.statusBarsPadding(),
        ) { targetState ->
            if (targetState != null) {
                // Gets the animation's targetState rather than uiState.expModel, so each slot in a
                // transition draws the model it was created for.
                LoadedExpPageContent(
                    uiState = uiState,
                    expModel = targetState,
                )
            } else {
                // Empty for ui to animate
                Box(Modifier.fillMaxSize())
            }
        }
    }

    AnimatedVisibility(
        visible = expPreviewUiState.visible,
        enter = NavigationTransition.fadeEnter,
        exit = NavigationTransition.fadeExit,
    ) {
        ExpPreviewScreen(expPreviewUiState)
    }

    // Shown only when the flag is set and an image is selected. The inner let also guards the exit
    // animation, during which the selection may already be null. Edit and delete are no-ops here,
    // and share passes on just the uri.
    AnimatedVisibility(
        visible = uiState.imagePreviewVisibility && uiState.selectedArtworkImage != null,
        enter = NavigationTransition.slideInRightAnimation,
        exit = NavigationTransition.slideOutRightAnimation,
    ) {
        uiState.selectedArtworkImage?.let {
            ArtworkImagePreview(
                artworkImage = it,
                selectedLayerIndex = 0,
                onBack = { vm.onBackPress() },
                isEditTool = false,
                onEditClick = { },
                onDeleteClick = { },
                onShareClick = { uri, _ -> vm.onSelectedImageShareClick(uri) }
            )
        }
    }

    // Dialog
    DialogBoxView(vm.timelapseDialogBoxSvc.uiState)
    // Full-screen black box composed after the page and overlays above.
    if (uiState.showBlackOverlay) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
        )
    }

    // Disabled while either dialog box is visible, so back presses then never reach
    // vm.onBackPress.
    BackHandler(enabled = !vm.dialogBoxSvc.uiState.visible.value && !vm.timelapseDialogBoxSvc.uiState.visible.value) {
        vm.onBackPress()
    }
}

/**
 * Lays out the loaded page: the header stays fixed while only the column below it scrolls. The
 * bottom gradient and the start button sit above the scroll content in the same Box.
 */
@Composable
private fun LoadedExpPageContent(
    uiState: ExpPageUIState,
    expModel: ExpPageModel,
) {
    val scrollState = rememberScrollState()
    val listener = uiState.listener
    val navBarHeight = UI.navBarHeight

    Column {
        // Passed on to LiveInfo, which compares it with milliseconds elapsed since the publish
        // date.
        val pastTreshold = uiState.pastTreshold
        ExpPageHeaderView(
            exp = expModel,
            onPlayButtonTap = listener::onShowPreview
        )
        Box(Modifier.fillMaxSize()) {
            Column(modifier = Modifier
                .verticalScroll(scrollState)
                .padding(bottom = 94.dp + navBarHeight)
            ) {
                if (expModel.isLive) {
                    LiveInfo(
                        publishDate = expModel.publishDate,
                        onBellIconClick = uiState.listener::onBellIconClick,
                        pastTreshold = pastTreshold
                    )
                }
                UI.Spacer(30.dp)
                // isPremium is true only when the user is not a Member and the model is paid. It
                // reads uiState.expModel rather than the expModel parameter, and a null model
                // gives false.
                ExpPageInfoView(
                    exp = expModel,
                    showAvatar = uiState.asyncContentReadyToDisplay,
                    onInstructorAvatarClick = listener::onInstructorAvatarClick,
                    isPremium = uiState.userStatus != AuthenticationSvc.UserStatus.Member && uiState.expModel?.isPaid == true,
                    modifier = Modifier.padding(horizontal = 27.dp)
                )
                UI.Spacer(30.dp)

                Row(
                    modifier = Modifier
                        .padding(horizontal = 26.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    RoundButton(
                        R.drawable.exp_page_tools_button,
                        "ExpPageToolsButtonTitle".localized
                    ) {
                        listener.onShowToolsList()
                    }
                    RoundButton(
                        R.drawable.exp_page_space_button,
                        "ExpPageSpaceButtonTitle".localized
                    ) {
                        listener.onShowSpaceList()
                    }
                    RoundButton(
                        R.drawable.exp_page_share_button,
                        "ExpPageShareButtonTitle".localized
                    ) {
                        listener.onShare()
                    }
                    // Both the icon and the label switch on isBookmarked, so the two always agree.
                    RoundButton(
                        if (expModel.isBookmarked) R.drawable.exp_page_bookmark_button_selected else R.drawable.exp_page_bookmark_button,
                        if (expModel.isBookmarked) "ExpPageSavedButtonTitle".localized else "ExpPageSaveButtonTitle".localized
                    ) {
                        listener.onBookmarkTap()
                    }
                }
                // The spacer sits inside the check, so a page with no images leaves no extra gap.
                if (expModel.images.isNotEmpty()) {
                    UI.Spacer(25.dp)
                    GalleryImagesList(expModel.images) {
                        listener.onGalleryImageTap(it)
                    }
                }
                UI.Spacer(25.dp)

                // HTML parsing treats raw newlines as ordinary whitespace, so each one becomes
                // <br> first; for example "a\nb" turns into "a<br>b" and shows on two lines.
                // Compact mode separates block elements with a single newline.
                val htmlSpaced = expModel.description.replace("\n", "<br>")
                val aboutSpanned = HtmlCompat.fromHtml(htmlSpaced, HtmlCompat.FROM_HTML_MODE_COMPACT)

                UI.TextView(
                    text = aboutSpanned,
                    style = AppTextStyle.body2.copy(fontSize = 20.sp),
                    color = AppColor.midtone1,
                    modifier = Modifier
                        .padding(horizontal = 32.dp)
                        .padding(top = 3.dp),
                    linkColor = AppColor.accent2,
                    onLinkClick = listener::onUrlClick
                )
            }
            BottomGradient(modifier = Modifier.align(Alignment.BottomCenter))
            // Appears only once asyncContentReadyToDisplay is true, the same flag that gates the
            // instructor avatar.
            AnimatedBottomActionButton(
                visible = uiState.asyncContentReadyToDisplay,
                configuration = BottomActionButtonConfiguration.startExperience,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .width(BottomActionButtonConfiguration.smallButtonWidth),
                onClick = listener::onStartExperienceClick
            )
        }
    }
}

/**
 * Fixed 54 dp column with a single-line label, so the buttons in the row keep equal widths and
 * aligned tops. The whole column is the tap target, with no ripple and no content description on
 * the icon.
 */
@Composable
fun RoundButton(
    @DrawableRes iconRes: Int,
    text: String,
    action: () -> Unit
) {
    Column (
        modifier = Modifier
            .width(54.dp)
            .noRippleClickable { action() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
        )
        UI.Spacer(6.dp)
        UI.TextView(
            text,
            style = AppTextStyle.body3,
            color = AppColor.foreground1,
            maxLines = 1
        )
    }
}

/**
 * Section title, then a horizontally scrolling row with 32 dp side padding and 8 dp gaps. Only the
 * visible tiles are composed, and each tap reports that image's Uri to onCLick.
 */
@Composable
fun GalleryImagesList(
    images: List<ArtworkImage>,
    onCLick: (Uri) -> Unit,
) {
    Column {
        UI.Spacer(7.dp)
        UI.TextView(
            "ExpPageGalleryPreview".localized,
            style = AppTextStyle.body2,
            color = AppColor.foreground1,
            modifier = Modifier.padding(start = 34.dp)
        )
        UI.Spacer(17.dp)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(images) { image ->
                GalleryImageItem(image, onCLick)
            }
        }
        UI.Spacer(5.dp)
    }
}


/**
 * The drawable is stretched to the given width with FillWidth, so its height scales with the
 * screen width.
 */
@Composable
private fun BottomGradient(modifier: Modifier) {
    Image(
        painter = painterResource(id = R.drawable.exp_page_bottom_gradient),
        contentDescription = null,
        modifier = modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
    )
}

/**
 * Shows nothing for a null publishDate. Otherwise it picks one of three banners in priority order:
 * ended, live now, or upcoming with date and countdown.
 */
@Composable
fun LiveInfo(publishDate: ZonedDateTime?, onBellIconClick: () -> Unit, pastTreshold: Int) {
    if (publishDate == null) return
    // These remembered states have no keys, so they survive recomposition even if publishDate
    // changes.
    val isLiveRunning = remember { mutableStateOf(false) }
    val timeLeftText = remember { mutableStateOf("") }
    val finished = remember { mutableStateOf(false) }

    // Set again on every recomposition, so a running flag and countdown text are correct before
    // the loop's first tick.
    isLiveRunning.value = publishDate.isBefore(ZonedDateTime.now())
    timeLeftText.value = publishDate.getLiveDurationString()
    // Keyed on Unit, so the loop starts once and keeps the publishDate and pastTreshold it first
    // saw. It is cancelled when LiveInfo leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            var delayTime = 1000L
            // Negative before the publish time and positive after it.
            val duration = Duration.between(publishDate, ZonedDateTime.now())
            // Marks the live ended once more than pastTreshold ms have passed since the start. For
            // example, a start 2 h ago gives 7,200,000, which is past a threshold of 3,600,000.
            // Nothing in this loop sets it back to false.
            if (duration.toMillis() > pastTreshold) {
                finished.value = true
            }
            // The loop only ever moves this flag from false to true.
            if (!isLiveRunning.value) {
                isLiveRunning.value = publishDate.isBefore(ZonedDateTime.now())
            }
            // abs makes the window cover 24 h (86,400,000 ms) on both sides of the publish time.
            val isWithin24Hr = abs(duration.toMillis()) < 1000 * 60 * 60 * 24
            timeLeftText.value = publishDate.getLiveDurationString()
            // Refresh once a minute while the live is far away, otherwise every second
            if (!isLiveRunning.value && !isWithin24Hr) {
                // A live 3 days away is checked every 60 s, while one 2 h away, or already
                // running, is checked every second.
                delayTime = 1000 * 60L
            }
            delay(delayTime)
        }
    }
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(50.dp)) {
        // Faint tint: foreground1 drawn at 7% opacity behind the banner text.
        Box(modifier = Modifier
            .fillMaxSize()
            .alpha(0.07f)
            .background(AppColor.foreground1))
        // Checked first because an ended live also has isLiveRunning true, and only the ended text
        // should show.
        if (finished.value) {
            UI.TextView(
                "ExpPageLiveHasEnded".localized,
                style = AppTextStyle.body9,
                color = AppColor.accent2,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 1.dp)
            )
        } else if (isLiveRunning.value) {
            // Running state: live label, a 7 dp accent dot, the elapsed label, and then
            // timeLeftText in a monospace style.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(50.dp), contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UI.TextView(
                        "ExpPageLiveNowBanner".localized,
                        style = AppTextStyle.body9,
                        color = AppColor.accent1,
                        modifier = Modifier.offset(y = 1.dp)
                    )
                    UI.Spacer(7.dp)
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(7.dp)
                            .background(AppColor.accent4)
                    )
                    UI.Spacer(7.dp)
                    UI.TextView(
                        "ExpPageLiveElapsedCountdown".localized,
                        style = AppTextStyle.body9,
                        color = AppColor.accent2,
                        modifier = Modifier.offset(y = 1.dp)
                    )
                    UI.Spacer(4.dp)
                    UI.TextView(
                        timeLeftText.value,
                        style = AppTextStyle.mono1,
                        color = AppColor.accent2,
                        modifier = Modifier.offset(y = 1.dp)
                    )
                }
            }
        } else {
            // Upcoming state: label, publish date, publish time, then the countdown text, followed
            // by the bell icon that calls onBellIconClick.
            Row(
                modifier = Modifier.height(50.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UI.Spacer(23.dp)
                UI.TextView(
                    "ExpPageLiveBanner".localized,
                    style = AppTextStyle.body9,
                    color = AppColor.accent1,
                    modifier = Modifier.offset(y = 1.dp)
                )
                UI.Spacer(7.dp)
                UI.TextView(
                    publishDate.getPublishDateString(),
                    style = AppTextStyle.body9,
                    color = AppColor.foreground1,
                    modifier = Modifier.offset(y = 1.dp)
                )
                UI.Spacer(3.dp)
                UI.TextView(
                    publishDate.getPublishDateTimeString(),
                    style = AppTextStyle.body9,
                    color = AppColor.foreground1,
                    modifier = Modifier.offset(y = 1.dp)
                )
                UI.Spacer(7.dp)
                UI.TextView(
                    timeLeftText.value,
                    style = AppTextStyle.body9,
                    color = AppColor.accent1,
                    modifier = Modifier.offset(y = 1.dp)
                )
                with(UI) { Spacer() }
                Image(
                    painter = painterResource(id = R.drawable.exp_page_notify_icon),
                    contentDescription = null,
                    modifier = Modifier.noRippleClickable { onBellIconClick() },
                )
                UI.Spacer(5.dp)
            }
        }
    }
}

/**
 * One gallery tile: the artwork fills a rounded 122dp square and a tap reports its Uri.
 */
@Composable
private fun GalleryImageItem(image: ArtworkImage, onCLick: (Uri) -> Unit) {
    // A null artworkUri makes the tap do nothing, and the background7 fill stays behind the
    // ImageView.
    Box(
        modifier = Modifier
            .size(122.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AppColor.background7)
            .noRippleClickable { image.artworkUri?.let(onCLick) }
    ) {
        ImageView(uri = image.artworkUri, modifier = Modifier.fillMaxSize())
    }
}
