/*
 * Composes the creation screen: it takes a CreationViewModel for the given nav params id, builds
 * an ArtworkSelectorViewModel from that model's experience, and hands the selector's UI state back
 * to the creation model on every recomposition. The toolbar, the per-tab body, the animated bottom
 * bar and the full-screen overlays all read the shared uiState objects and forward user actions to
 * the two view models. Children of the outer Box are layered in declaration order, so the video,
 * gradients, rotate button and text editor draw above the tab body. Lifecycle pause/resume and the
 * back gesture are routed to the creation model under the conditions set near the end.
 */
package com.solroro.studio.screens.creation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.AnimatedBottomActionButton
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorMode
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorView
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModelFactory
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.textEditor.TextEditor
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.videoView.ControlsState
import com.solroro.studio.components.videoView.VideoControlsMinimized
import com.solroro.studio.components.videoView.VideoControlsState
import com.solroro.studio.components.videoView.VideoView
import com.solroro.studio.components.videoView.controlsAppearAnimationSpec
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.solroroApp.components.SpinnerAnimation
import com.solroro.studio.solroroApp.components.SpinnerView
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.screens.artworkImagePreview.ArtworkImagePreview
import com.solroro.studio.screens.creation.components.CreationBottomBar
import com.solroro.studio.screens.creation.components.creationBottomBarHeight
import com.solroro.studio.screens.creation.components.creationSpace.CreationSpaceView
import com.solroro.studio.screens.creation.components.creationTrace.CreationTraceView
import com.solroro.studio.screens.crop.CropScreen
import com.solroro.studio.screens.photoEditor.PhotoEditorScreen
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun CreationScreen(creationNavParamsId: String) {
    // viewModel() returns the instance already stored for this owner on later recompositions, so
    // the factory and its nav params id only take effect when the model is first created.
    val creationViewModel: CreationViewModel = viewModel<CreationViewModel>(factory = CreationViewModelFactory(creationNavParamsId))
    val experience = creationViewModel.experience
    // The selector model is built from whatever experience the creation model holds at creation
    // time, in Creation mode; a later change to the experience does not rebuild it.
    val artworkSelectorViewModel: ArtworkSelectorViewModel = viewModel<ArtworkSelectorViewModel>(factory = ArtworkSelectorViewModelFactory(experience = experience, mode = ArtworkSelectorMode.Creation))
    val context = LocalContext.current
    // The remembered value is a lambda, not an Activity, so the lookup runs only when the view
    // model calls it; it is recreated only when the context instance changes.
    val activity = remember(context) { { context.findActivity() } }
    // Runs on every recomposition but passes the same remembered lambda while the context stays
    // the same.
    creationViewModel.setFindActivity(activity)
    val state = creationViewModel.uiState

    val artworkSelectorViewState = artworkSelectorViewModel.uiState
    // The creation model gets the selector's state object itself, so both models read the same
    // selector state; this assignment repeats on every recomposition.
    creationViewModel.artworkSelectorUIState = artworkSelectorViewState
    // Keyed on Unit, so onScreenOpen runs once when the screen enters composition and is not
    // repeated on recomposition; onScreenClose is paired with it through the analytics lifecycle
    // helper below.
    LaunchedEffect(Unit) {
        creationViewModel.onScreenOpen()
    }

    ScreenLifecycleAnalyticsEvents(
        onScreenClose = { creationViewModel.onScreenClose() }
    )

    // Live banner: a 6dp accent dot, an 8dp gap and the localized label, followed by a trailing
    // gap of 26dp in landscape and 8dp in portrait.
    val liveBanner = ToolbarItemConfig.StaticView(
        ToolbarItemConfig.Content.View {
            Row {
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(AppColor.accent4)
                        .align(Alignment.CenterVertically)
                )
                Spacer(Modifier.size(8.dp))
                UI.TextView(
                    "CreationLiveBanner".localized,
                    Modifier.align(Alignment.CenterVertically),
                    AppTextStyle.button5,
                    AppColor.foreground1
                )
                Spacer(Modifier.size(if (state.videoControlsState.screenRotationLandscape) 26.dp else 8.dp))
            }
        }
    )
    // Rebuilt on each recomposition, banner first and help second; for example live on the Studio
    // tab with help enabled gives [banner, help] in portrait but only [banner] in landscape,
    // because help is dropped there.
    val rightItems = mutableListOf<ToolbarItemConfig>()
    if (state.isLive && creationViewModel.currentCreationTab == ExperienceDomainModel.CreationTab.Studio) {
        rightItems.add(liveBanner)
    }
    if (creationViewModel.helpButtonVisible && !state.videoControlsState.screenRotationLandscape) {
        rightItems.add(ToolbarItemConfig.help)
    }

    // Only the Artwork tab shows a title; every other tab passes null.
    val toolbarTitle = if (creationViewModel.currentCreationTab == ExperienceDomainModel.CreationTab.Artwork) {
        ToolbarConfig.Title.Text("MyStudioTitle".localized)
    } else null

    val onClose = {
        creationViewModel.onBackButton()
    }
    // The exit button is left out on the Space tab and whenever the video is in landscape, leaving
    // the start slot empty.
    val leftItems = if (creationViewModel.currentCreationTab != ExperienceDomainModel.CreationTab.Space &&
        !state.videoControlsState.screenRotationLandscape
    ) {
        listOf(ToolbarItemConfig.exit {
            onClose()
        })
    } else emptyList()

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        title = toolbarTitle,
        startItems = leftItems,
        endItems = rightItems
    )

    val navBarHeight = UI.navBarHeight
    // remember has no keys, so the space params are taken from the experience once, on first
    // composition; a null experience gives null ids and the Locked access level fallback.
    val spaceDto = remember {
        val spaceId = creationViewModel.experience?.spaceId?.rawValue
        val experienceId = creationViewModel.experience?.id?.rawValue
        val spacePostAccessLevel = creationViewModel.experience?.spacePostAccessLevel ?: ExperienceDomainModel.SpacePostAccessLevel.Locked
        SpaceNavParams(
            spaceId,
            experienceId,
            spacePostAccessLevel,
            SpaceScreenHost.Creation
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        BaseScreen(
            null,
            Color.Black,
            navigationBarColor = Color.Black,
            loadingState = LoadingState.Hidden,
            applyWindowInsets = false
        ) {
            // Records the usable screen area in root coordinates with the navigation bar height
            // removed from the bottom; e.g. a bottom of 2400px with a 48dp bar at density 3 gives
            // 2400 - 144 = 2256px.
            Column(Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
                // 화면 전체 영역 계산 (하단 네비게이션 바 제외)
                val bounds = coordinates.boundsInRoot()
                val screenRect = Rect(
                    left = bounds.left,
                    top = bounds.top,
                    right = bounds.right,
                    bottom = bounds.bottom - navBarHeight.toPx()
                )

                // Written from the layout callback, so screenBounds is refreshed after every
                // layout pass, not only on recomposition.
                state.screenBounds = screenRect
            }) {
                // weight(1f) gives this Box the height left after the bottom bar, and the same
                // root bounds are used as both the maximized video rect and the available screen
                // rect.
                Box(modifier = Modifier.weight(1f).fillMaxWidth().onGloballyPositioned { coordinates ->
                    // 영상 최대화 영역 및 사용 가능 영역 갱신
                    state.videoState.updateMaximizedRect(coordinates.boundsInRoot())
                    state.videoState.updateAvailableScreenRect(coordinates.boundsInRoot())
                }) {
                    // The Studio branch composes nothing here; the Box still takes its measured
                    // area, and the VideoView composed later in the outer Box draws over it.
                    when (creationViewModel.currentCreationTab) {
                        ExperienceDomainModel.CreationTab.Space -> {
                            CreationSpaceView(spaceDto)
                        }
                        ExperienceDomainModel.CreationTab.Artwork -> {
                            ArtworkSelectorView(viewModel = artworkSelectorViewModel)
                        }
                        ExperienceDomainModel.CreationTab.Trace -> {
                            // The selected image and its type come from the shared selector state
                            // and are both null when nothing is selected; the rest of the trace
                            // inputs and callbacks come straight from the creation model and its
                            // state.
                            CreationTraceView(
                                modifier = Modifier.statusBarsPadding(),
                                sessionId = state.sessionId,
                                selectedArtworkImage = artworkSelectorViewState.selectedArtworkImage?.artworkImage,
                                artworkTab = artworkSelectorViewState.selectedArtworkImage?.artworkImage?.type,
                                controller = creationViewModel.creationTraceViewController,
                                initialOutlineTransform = state.initialOutlineTransform,
                                dumbModeTransform = state.initialDumbModeTransform,
                                repository = creationViewModel.experience,
                                isDumbMode = state.handleLifeCycle,
                                onSmartTraceOnHelpMessageTap = creationViewModel::onSmartTraceHelpMessageTap,
                                onDumbModeTransformUpdate = creationViewModel::onDumbModeTransformUpdate,
                                onFirstFrameRecognized = creationViewModel::onFirstFrameRecognized,
                                onRecordingStarted = creationViewModel::onRecordingStarted,
                                hasMicrophonePermission = state.wasRecordingStartedAtLeastOneTime
                            )
                        }

                        ExperienceDomainModel.CreationTab.Studio -> {

                        }
                    }
                }

                // 영상 로드 전에는 하단 탭을 화면 밖으로 내려둠
                val topOffset = if (state.videoLoaded) 0.dp else creationBottomBarHeight + navBarHeight
                // Before the video loads the bar is pushed down by its own height plus the
                // navigation bar, off screen; once videoLoaded flips it slides up to 0 over 660ms
                // after a 200ms delay, and it slides back the same way if the flag returns to
                // false.
                val offsetY by animateDpAsState(
                    targetValue = topOffset,
                    animationSpec = tween(
                        durationMillis = 660,
                        delayMillis = 200,
                        easing = CubicBezierEasing(0.0f, 0.0f, 0.36f, 1.0f)
                    )
                )
                // The bar is not composed at all in landscape or when its flag is off; a tapped
                // tab's id goes straight to onTabChange.
                if (state.creationBottomBarVisible && !state.videoControlsState.screenRotationLandscape) {
                    CreationBottomBar(modifier = Modifier.offset(y = offsetY), items = state.creationTabs, selectedIndex = state.selectedPageIndex) { id ->
                        creationViewModel.onTabChange(id)
                    }
                }
            }
        }

        // Shown only when the preview flag is set and an image is selected; the content reads
        // selectedArtworkImage with !! on the strength of that condition, and editing is offered
        // for every type except Gallery.
        AnimatedVisibility(
            visible = artworkSelectorViewState.artworkImagePreviewVisibility && artworkSelectorViewState.selectedArtworkImage != null,
            enter = NavigationTransition.slideInRightAnimation,
            exit = NavigationTransition.slideOutRightAnimation
        ) {
            ArtworkImagePreview(
                artworkImage = artworkSelectorViewState.selectedArtworkImage!!.artworkImage,
                selectedLayerIndex = artworkSelectorViewState.selectedArtworkImage!!.selectedLayerIndex,
                onBack = artworkSelectorViewModel::onArtworkImagePreviewBack,
                isEditTool = artworkSelectorViewState.selectedArtworkImage!!.artworkImage.type != ArtworkType.Gallery,
                onEditClick = { artworkSelectorViewModel.selectedItemEditClick() },
                onDeleteClick = { artworkSelectorViewModel.selectedItemDeleteClick() },
                onShareClick = { uri, _ -> artworkSelectorViewModel.onShareClick(uri) }
            )
        }

        // Entry and exit directions are chosen per use: with imageCropperInAnimationToLeft set the
        // cropper slides in from the right, otherwise from the left, and the out flag picks the
        // exit side the same way.
        AnimatedVisibility(
            visible = artworkSelectorViewState.imageCropperVisibility,
            enter = if (artworkSelectorViewState.imageCropperInAnimationToLeft) NavigationTransition.slideInRightAnimation else NavigationTransition.slideInLeftAnimation,
            exit = if (artworkSelectorViewState.imageCropperOutAnimationToLeft) NavigationTransition.slideOutLeftAnimation else NavigationTransition.slideOutRightAnimation
        ) {
            CropScreen(
                artworkSelectorViewState.pickedImageUri.value,
                onCropResult = artworkSelectorViewModel::onImageCropperDone,
                onBack = artworkSelectorViewModel::hideImageCropper,
                subtitleText = "CropSubtitle".localized
            )
        }

        // Photo editor overlay; it always enters from the right and leaves to the side chosen by
        // photoEditorOutAnimationToLeft.
        AnimatedVisibility(
            visible = artworkSelectorViewState.photoEditorVisibility,
            enter = NavigationTransition.slideInRightAnimation,
            exit = if (artworkSelectorViewState.photoEditorOutAnimationToLeft) NavigationTransition.slideOutLeftAnimation else NavigationTransition.slideOutRightAnimation
        ) {
            val croppedImageUri = artworkSelectorViewState.croppedImageUri
            // With neither a cropped image nor a saved photo there is nothing to edit, so the
            // editor is closed once, after composition, and nothing is composed.
            if (croppedImageUri == null && artworkSelectorViewState.currentSavedItem?.artworkImage?.photo == null) {
                // The flag is checked again inside the effect, so backFromPhotoEditor is not
                // called if the editor was already closed by the time the effect runs.
                LaunchedEffect(Unit) {
                    if (artworkSelectorViewState.photoEditorVisibility) artworkSelectorViewModel.backFromPhotoEditor()
                }
                return@AnimatedVisibility
            }
            // A saved item's photo takes precedence over the cropped image; the !! is reached only
            // when the saved photo is null, and the guard above has then returned unless
            // croppedImageUri is non-null.
            val photo = artworkSelectorViewState.currentSavedItem?.artworkImage?.photo
                ?: artworkSelectorViewState.croppedImageUri!!
            // The last argument is true only when the current saved item is a SavedPhotoItem; a
            // null item or any other item type gives false.
            PhotoEditorScreen(
                photo,
                artworkSelectorViewState.currentSavedItem?.configuration,
                artworkSelectorViewModel::onPhotoEditorDone,
                artworkSelectorViewModel::backFromPhotoEditor,
                artworkSelectorViewState.currentSavedItem is PhotoImagesDataSvc.SavedPhotoItem
            )
        }

        // Declared after the selector overlays, so the video layer draws above them; its end and
        // load callbacks go to endVideoBannerShowed and onVideoLoaded on the creation model.
        VideoView(
            uiState = state.videoState,
            videoControlsState = state.videoControlsState,
            uri = creationViewModel.videoUrl,
            imageRes = R.drawable.creation_end_banner,
            isLandscape = state.videoControlsState.screenRotationLandscape,
            onEnded = creationViewModel::endVideoBannerShowed,
            videoLoaded = creationViewModel::onVideoLoaded
        )

        // The top gradient is drawn only on the Studio tab, over the video and under the toolbar.
        if (creationViewModel.currentCreationTab == ExperienceDomainModel.CreationTab.Studio) {
            Image(
                painter = painterResource(R.drawable.creation_video_top_gradient),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }

        // The rotate button needs the show flag, the Studio tab and a video that has not ended; if
        // any of these fails, the whole block leaves composition and its remembered alpha is
        // discarded.
        if (state.showVideoRotateButton &&
            creationViewModel.currentCreationTab == ExperienceDomainModel.CreationTab.Studio &&
            !state.videoControlsState.videoEnded
        ) {
            // Starts at 0 each time the block re-enters composition, so the button never appears
            // at full opacity without a fade.
            val videoRotateButtonAlpha = remember { Animatable(0f) }
            // 토글이 바뀔 때마다 회전 버튼을 다시 페이드 인
            LaunchedEffect(state.animateVideoRotateButtonToggle) {
                // Snapping to 0 first restarts the fade from invisible even if the previous one
                // finished; the button then fades in over 1000ms after a 300ms delay.
                videoRotateButtonAlpha.snapTo(0f)
                videoRotateButtonAlpha.animateTo(1f, tween(durationMillis = 1000, delayMillis = 300))
            }
            if (state.videoControlsState.screenRotationLandscape) {
                // In landscape the corner gradient follows the button's fade at 40% of its
                // opacity; for example, halfway through the fade it is 0.5 * 0.4 = 0.2.
                Image(
                    painter = painterResource(R.drawable.landscape_video_corner_gradient),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .alpha(videoRotateButtonAlpha.value * 0.4f)
                )
            }
            // Bottom padding is 15dp plus the navigation bar, plus the bottom bar height in
            // portrait only, so the button sits above the tab bar in portrait and in the corner in
            // landscape.
            Image(
                painter = painterResource(R.drawable.creation_video_rotate_btn),
                contentDescription = null,
                modifier = Modifier
                    .alpha(videoRotateButtonAlpha.value)
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 15.dp,
                        bottom = 15.dp + (if (state.videoControlsState.screenRotationLandscape) 0.dp else creationBottomBarHeight) + navBarHeight
                    )
                    .noRippleClickable {
                        creationViewModel.onRotateVideoBtn()
                    }
            )
        }

        // Skip intro button at the bottom center, 56dp above the navigation bar inset, shown and
        // hidden by skipIntroButtonVisible with the same animation spec as the video controls.
        AnimatedBottomActionButton(
            state.skipIntroButtonVisible,
            creationViewModel::onSkipIntroButton,
            BottomActionButtonConfiguration(
                "CreationSkipIntro".localized,
                AppColor.accent3,
                AppColor.contrastForeground1,
                true
            ),
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 56.dp)
                .navigationBarsPadding()
                .width(BottomActionButtonConfiguration.skipIntroButtonWidth),
            controlsAppearAnimationSpec
        )

        // Changes in the requested padding are eased over 200ms rather than jumping, and the
        // animated value is what the minimized controls receive.
        val minimizedControlsBottomPadding by animateDpAsState(
            targetValue = state.minimizedControlsBottomPadding.value,
            animationSpec = tween(durationMillis = 200, easing = LinearOutSlowInEasing)
        )
        // The minimized controls appear only in the MinimizedVisible controls state; they slide up
        // and fade in on entry but only fade out on exit.
        AnimatedVisibility(
            visible = state.videoControlsState.controlsVisible == ControlsState.MinimizedVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding(),
            enter = VideoControlsState.slideInUpAnimation + VideoControlsState.fadeInAnimation,
            exit = VideoControlsState.fadeOutAnimation
        ) {
            VideoControlsMinimized(Modifier, minimizedControlsBottomPadding, state.videoControlsState)
        }

        // Text editor overlay, last child of the Box, so it draws above the video and every other
        // layer there; it edits the current saved item's configuration, which is null when there
        // is none.
        AnimatedVisibility(
            visible = artworkSelectorViewState.textEditorVisibility,
            enter = NavigationTransition.slideInRightAnimation,
            exit = NavigationTransition.slideOutRightAnimation
        ) {
            TextEditor(
                artworkSelectorViewState.currentSavedItem?.configuration,
                artworkSelectorViewModel::onTextEditorDone,
                artworkSelectorViewModel::hideTextEditor
            )
        }
    }

    // The spinner and the processing overlay are composed after the main Box, outside it.
    SpinnerView(state.loadingState)

    // While a video is processed, this overlay covers the screen with a dimmed background, a
    // cancel exit button and a preparing message with a spinner.
    AnimatedVisibility(
        visible = state.showVideoProcessingSpinner,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // 처리 중에는 아래 화면으로 터치가 전달되지 않도록 막음
        Box(Modifier.fillMaxSize().noRippleClickable {}) {
            // Dimming sits in its own layer so the 0.5 alpha applies only to the background colour
            // and not to the toolbar or the text above it.
            Box(
                Modifier
                    .fillMaxSize()
                    .alpha(0.5f)
                    .background(AppColor.background3)
            )
            ToolbarView(
                config = ToolbarConfig(
                    style = ToolbarConfig.Style.Light,
                    startItem = ToolbarItemConfig.exit {
                        creationViewModel.onVideoSaveCancel()
                    }
                ),
                modifier = Modifier.statusBarsPadding()
            )
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                UI.TextView(
                    "TracePreparingTimelapse".localized,
                    style = AppTextStyle.body9,
                    color = AppColor.foreground1,
                    align = TextAlign.Center
                )
                with(UI) { Spacer(22.dp) }
                SpinnerAnimation()
            }
        }
    }

    // The main toolbar fades in once the video has loaded and stays invisible before that, even
    // when it is composed.
    val toolbarAlpha by animateFloatAsState(if (state.videoLoaded) 1f else 0f)
    // The main toolbar is left out while any selector overlay (photo editor, text editor, cropper,
    // preview) is open, while the processing overlay is shown, or when toolBarVisible is false.
    if (!artworkSelectorViewState.photoEditorVisibility &&
        !artworkSelectorViewState.textEditorVisibility &&
        !artworkSelectorViewState.imageCropperVisibility &&
        !artworkSelectorViewState.artworkImagePreviewVisibility &&
        state.toolBarVisible &&
        !state.showVideoProcessingSpinner
    ) {
        ToolbarView(
            config = toolbarConfig,
            modifier = Modifier.alpha(toolbarAlpha).statusBarsPadding()
        )
    }

    // pause 이후의 resume만 뷰모델에 전달
    val wasPaused = remember { mutableStateOf(false) }
    // When handleLifeCycle is false every event is dropped, including pauses, so wasPaused is not
    // set by pauses that happen then.
    OnLifecycleEvent { _, event ->
        if (!state.handleLifeCycle) return@OnLifecycleEvent
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // wasPaused is never reset, so once the first pause has been seen every later
                // resume is forwarded.
                if (wasPaused.value) {
                    creationViewModel.onResume()
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                wasPaused.value = true
                creationViewModel.onPause()
            }
            else -> {}
        }
    }

    // The enabled flag is re-read on recomposition; while the dialog box is visible this handler
    // is off and the back gesture goes to other handlers.
    BackHandler(enabled = !creationViewModel.dialogBoxSvc.uiState.visible.value) {
        creationViewModel.handleBackGesture()
    }
}

/**
 * Subscribes the given callback to the current lifecycle owner's events while this composable
 * stays in composition. rememberUpdatedState lets the single observer always call the newest
 * lambda without being re-registered when the caller recomposes, and the effect keyed on the owner
 * registers a fresh observer when the owner changes, removing the old one.
 */
@Composable
fun OnLifecycleEvent(onEvent: (owner: LifecycleOwner, event: Lifecycle.Event) -> Unit) {
    val eventHandler = rememberUpdatedState(onEvent)
    val lifecycleOwner = rememberUpdatedState(LocalLifecycleOwner.current)

    DisposableEffect(lifecycleOwner.value) {
        val lifecycle = lifecycleOwner.value.lifecycle
        // The observer reads eventHandler.value at event time, so it uses the latest onEvent,
        // including one that captured newer state.
        val observer = LifecycleEventObserver { owner, event ->
            eventHandler.value(owner, event)
        }

        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops events reaching a screen that has left
        // composition, and when the owner changes the old owner is cleaned up before the new one
        // is observed.
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}
