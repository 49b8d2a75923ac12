/*
 * Builds the AR tracing screen: it gets a CreationTraceViewModel, hands it the screen's callbacks,
 * context access and coroutine scopes, then starts it once with the selected artwork. Inside one
 * Box it layers the camera view, the trace controls, an animated top hint, a black overlay and a
 * bottom image. The view model's uiState and controlsState drive what these children show, and
 * user events go back to it through method references. When the screen leaves composition,
 * viewModel.onDispose runs. TopTextOverlay slides the hint in and out along the start edge.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import android.Manifest
import android.net.Uri
import android.text.Spanned
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.R
import com.solroro.studio.components.CheckPermission
import com.solroro.studio.components.SpannedText
import com.solroro.studio.components.arCameraView.ARContainerNativeView
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.findActivity

/**
 * Duration in milliseconds, shared by both hint transitions so the enter and exit take the same
 * time.
 */
private const val topHintSlideAnimationDuration = 400
/**
 * The offset lambda returns minus the full width, so the hint starts off-screen beyond the left
 * edge and slides right into place. The easing curve decelerates toward the end.
 */
var slideInRightAnimation: EnterTransition = slideInHorizontally(
    animationSpec = tween(topHintSlideAnimationDuration,
        easing = CubicBezierEasing(0.0f, 0.0f, 0.3f, 1.0f))
) { -it }

/**
 * Moves the hint left by its full width until it is off-screen, on an accelerating curve.
 */
var slideOutLeftAnimation: ExitTransition = slideOutHorizontally(
    animationSpec = tween(topHintSlideAnimationDuration,
        easing = CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f))
) { -it }

/**
 * hasMicrophonePermission is passed twice: to the camera view as wasRecordingStartedAtLeastOneTime
 * and to the controls as canResume. isDumbMode decides whether the camera view handles its own
 * lifecycle.
 */
@Composable
fun CreationTraceView(
    modifier: Modifier = Modifier,
    sessionId: String,
    selectedArtworkImage: ArtworkImage?,
    artworkTab: ArtworkType?,
    controller: CreationTraceViewController,
    initialOutlineTransform: ProjectDomainModel.ImageTransformation?,
    dumbModeTransform: ProjectDomainModel.ImageTransformation?,
    repository: ExperienceDomainModel?,
    isDumbMode: Boolean,
    onSmartTraceOnHelpMessageTap: (uri: Uri?, isVideoTutorial: Boolean) -> Unit,
    onDumbModeTransformUpdate: (dumbModeTransform: ProjectServerModel.ImageTransformation) -> Unit,
    onFirstFrameRecognized: (Float) -> Unit,
    onRecordingStarted: () -> Unit,
    hasMicrophonePermission: Boolean,
) {
    // The view model is scoped to the nearest ViewModelStoreOwner, so the factory runs only on
    // first creation. The assignments below repeat on every recomposition against that same
    // instance.
    val viewModel = viewModel<CreationTraceViewModel>(
        factory = CreationArViewModelFactory()
    )

    val coroutineScope = rememberCoroutineScope()

    // rememberCoroutineScope returns the same scope across recompositions, so this effect runs
    // once for as long as the composable stays in composition.
    LaunchedEffect(coroutineScope) {
        viewModel.animationCoroutineScope = coroutineScope
    }

    // Reassigned on each recomposition, so the view model always calls the latest lambdas from the
    // caller.
    viewModel.onSmartTraceOnHelpMessageTap = onSmartTraceOnHelpMessageTap

    viewModel.onFirstFrameRecognized = onFirstFrameRecognized

    // Routes the external controller's close request to the view model.
    controller.onTraceViewClose = viewModel::onClose

    val uiState = viewModel.uiState

    val uiCoroutineScope = rememberCoroutineScope()
    // Set directly during composition, unlike the animation scope, so it is rewritten on every
    // recomposition.
    uiState.currentCoroutineScope = uiCoroutineScope

    val context = LocalContext.current

    // The lambda captures the context and resolves the activity only when the view model calls it.
    viewModel.findActivity = { context.findActivity() }

    // Because the key is Unit, init runs once. Later changes to the artwork, tab or outline
    // transform do not start it again. A null tab falls back to Gallery.
    LaunchedEffect(key1 = Unit) {
        viewModel.init(selectedArtworkImage, artworkTab ?: ArtworkType.Gallery, initialOutlineTransform)
    }

    // Children draw in order, each later one on top of the earlier ones, so the black overlay
    // covers the camera, controls and hint, and the bottom image sits above everything.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // With no artwork selected there is no camera view at all. The bottom image then shows the
        // choose-an-artwork drawable at full opacity.
        if (selectedArtworkImage != null) {
            // The camera view is composed only once the camera permission is granted. A denial is
            // reported to the view model.
            CheckPermission(
                Manifest.permission.CAMERA,
                onPermissionDenied = viewModel::onPermissionDenied,
                content = {
                    val artworkOpacity = viewModel.uiState.currentImageOpacity.value
                    ARContainerNativeView(
                        sessionId = sessionId,
                        bitmap = viewModel.currentARBitmap,
                        experience = repository,
                        opacity = artworkOpacity,
                        initializedCallback = viewModel::onCameraViewInitialized,
                        firstFrameRecognized = { viewModel.onFirstFrameRecognized(it) },
                        onScreenTouchInDragMode = viewModel.controlsState::onScreenTouchInDragMode,
                        handleLifeCycle = isDumbMode,
                        onClick = viewModel::handleScreenTap,
                        controller = viewModel.cameraViewController,
                        dragModeOn = viewModel.controlsState.dragModeOn,
                        initialOutlineTransformation = initialOutlineTransform,
                        initialDumbModeTransform = dumbModeTransform,
                        onOutlineTransformChange = viewModel::onOutlineTransformChange,
                        onViewTransform = onDumbModeTransformUpdate,
                        onPictureTaken = viewModel::pictureTaken,
                        onRecordingStarted = onRecordingStarted,
                        onRecordingResumed = viewModel::onRecordingResumed,
                        onRecordingPaused = viewModel::onRecordingPaused,
                        recordingTimerIncremented = viewModel::recordingTimerIncremented,
                        wasRecordingStartedAtLeastOneTime = hasMicrophonePermission
                    )
                })
        }

        // Controls read controlsState. Their slider and button events go back to the view model or
        // its uiState.
        CreationTraceControls(
            Modifier,
            viewModel.controlsState,
            viewModel.uiState::onImageOpacityChanged,
            onRefreshBtnClick = viewModel::onRefreshButtonClick,
            onResetDragModeBtnClick = viewModel::onResetDragModeClick,
            onLayersBtnClick = viewModel::onLayersButtonClick,
            onRecordButtonClick = viewModel::onRecordButtonClick,
            canResume = hasMicrophonePermission
        )

        // Visibility and text come from uiState, and a tap goes to the view model.
        TopTextOverlay(
            text = uiState.topHintText,
            visible = uiState.topHintVisible,
            clickListener = viewModel::onTopHintClick
        )

        // Full-screen black overlay whose opacity is driven by the view model
        Box(
            modifier = Modifier
                .alpha(viewModel.uiState.blackOverlayAlpha.value)
                .background(Color.Black)
                .fillMaxSize()
        )
        
        // With no artwork the image stays fully opaque. Otherwise placeholderImageAlpha controls
        // its opacity.
        Image(
            painter = painterResource(
            id = if (selectedArtworkImage == null) R.drawable.choose_an_artwork else R.drawable.ar_powered
            ),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp)
                .alpha(if (selectedArtworkImage == null) 1f else viewModel.uiState.placeholderImageAlpha.value)
                .fillMaxWidth(),
            contentScale = ContentScale.Crop
        )
    }

    // Keyed on Unit, so onDispose runs once, when the screen leaves composition.
    DisposableEffect(key1 = Unit) {
        onDispose {
            viewModel.onDispose()
        }
    }
}

@Composable
fun TopTextOverlay(
    modifier: Modifier = Modifier,
    text: Spanned,
    visible: Boolean,
    clickListener: () -> Unit,
) {
    // Padding and the tap handler are on the AnimatedVisibility container, which sits 44 dp below
    // the top of its parent.
    AnimatedVisibility(
        modifier = modifier
            .padding(top = 44.dp)
            .noRippleClickable(clickListener),
        visible = visible,
        enter = slideInRightAnimation,
        exit = slideOutLeftAnimation
    ) {
        // Only the end corners are rounded, so the pill appears attached to the start edge.
        // Padding is applied after the background, so it adds space inside the colored area.
        SpannedText(
            spanned = text,
            modifier = Modifier
                .clip(RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp))
                .background(AppTheme.colors.traceViewTopHintBg)
                .padding(horizontal = 22.dp, vertical = 12.dp),
            style = AppTheme.typography.poppinsMedium_15_spacing_53_lineHeight_22,
            color = AppTheme.colors.traceViewTopHintText,
            align = TextAlign.Left
        )
    }
}
