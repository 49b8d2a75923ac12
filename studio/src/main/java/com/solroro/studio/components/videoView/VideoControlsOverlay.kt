/*
 * Draws the playback control layer over a video, reading all state from a VideoControlsState and
 * sending every tap, drag and button press back to it. VideoControlsOverlay handles screen taps,
 * pinch zoom, the loading spinner and the two side quick-seek zones. It hands the dimmed panel to
 * MaximizedControls, which places SpeedButtons at the top or bottom depending on rotation. Most of
 * the layer appears only in Maximized mode. In other modes the zoom values are reset and the
 * spinner shows at reduced size, except in Hidden mode. The visibility fades share the 200 ms
 * controlsAppearAnimationSpec.
 */
package com.solroro.studio.components.videoView

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.util.UnstableApi

import com.solroro.studio.R
import com.solroro.studio.components.SeekBar
import com.solroro.studio.components.SeekBarOrientation
import com.solroro.studio.components.toolbar.getToolbarHeight
import com.solroro.studio.solroroApp.components.SpinnerView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.compose.ZoomableBox
import com.solroro.studio.utils.compose.modifiers.animatedVisibility
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

/**
 * Main overlay composable for video playback controls
 */
@UnstableApi
@Composable
fun VideoControlsOverlay(
    modifier: Modifier = Modifier,
    uiState: VideoControlsState,
    showSeekbarOnLastFrame: Boolean = false
) {
    // Sync showSeekbarOnLastFrame with UI state
    LaunchedEffect(showSeekbarOnLastFrame) {
        // Keyed on the parameter, so the state field is written after the first composition and
        // again only when the caller passes a different value.
        uiState.showSeekbarOnLastFrame = showSeekbarOnLastFrame
    }

    // Notify UI state when mode changes
    LaunchedEffect(uiState.mode.value) {
        // Keyed on the mode value, so modeUpdated runs once for the initial mode and once per
        // later change, after composition rather than during it.
        uiState.modeUpdated()
    }

    // Keying pointerInput on showLoading restarts the tap detector whenever the loading flag
    // flips. Because onDoubleTap is given, a single tap reaches onScreenTap only after the
    // double-tap timeout has passed.
    BoxWithConstraints(
        modifier = modifier.pointerInput(uiState.showLoading) {
            detectTapGestures(
                onDoubleTap = { offset -> uiState.handleDoubleTap(offset) },
                onTap = { uiState.onScreenTap() },
            )
        },
    ) {
        // SideEffect runs after every successful recomposition of this scope, so the state always
        // holds the current layout width in pixels.
        SideEffect { uiState.mainBoxWidthUpdated(this.maxWidth.toPx()) }

        if (uiState.mode.value == Mode.Maximized) {
            if (uiState.controlsVisible == ControlsState.Invisible) {
                // Pinch zoom, up to 3x, exists only while the controls are Invisible in Maximized
                // mode; showing the controls removes the ZoomableBox from composition.
                ZoomableBox(
                    modifier = Modifier.fillMaxSize(),
                    maxScale = 3f,
                ) {
                    // The comparison must come before playerScale is overwritten, otherwise it
                    // could never be true. A scale change hides the controls; a pan that changes
                    // only the offsets does not.
                    if (uiState.playerScale != this.scale) {
                        uiState.forceHideControls()
                    }
                    uiState.playerScale = this.scale
                    uiState.playerOffsetX = this.offsetX
                    uiState.playerOffsetY = this.offsetY
                }
            }
        } else {
            // Outside Maximized the transform is reset to identity (scale 1, offsets 0), so
            // returning to Maximized starts unzoomed.
            uiState.playerScale = 1f
            uiState.playerOffsetX = 0f
            uiState.playerOffsetY = 0f
        }

        // Composed in every mode; it hides itself through AnimatedVisibility unless the mode is
        // Maximized.
        MaximizedControls(uiState)

        // The spinner shrinks to 19% of its size outside Maximized and animates back to full size
        // when the player is maximized.
        val spinnerScale = animateFloatAsState(
            if (uiState.mode.value != Mode.Maximized) 0.19f else 1f
        )

        // The spinner is left out only in Hidden mode; in the other modes showLoading decides
        // whether it spins.
        if (uiState.mode.value != Mode.Hidden) {
            SpinnerView(
                uiState.showLoading,
                modifier = Modifier.scale(spinnerScale.value),
                false,
            )
        }
        // Both zones share quickSeekTouchZoneWidth and are drawn after the spinner, so they sit on
        // top of it at the left and right edges. A tap on a zone's invisible area is forwarded to
        // onScreenTap, just like a tap on the screen.
        if (uiState.mode.value == Mode.Maximized && uiState.seekButtonsEnabled) {
            QuickSeekZone(
                modifier = Modifier.align(Alignment.CenterStart),
                zoneWidth = uiState.quickSeekTouchZoneWidth,
                buttonAnimationState = uiState.quickSeekLeftButtonAnimationRequestFlow,
                buttonText = uiState.quickSeekLeftButtonText.value,
                isExpanded = uiState.screenRotationLandscape,
                longAnimationFinished = uiState::quickSeekLeftButtonLongAnimFinished,
                hideAnimationFinished = uiState::quickSeekLeftHideAnimationFinished,
                onButtonClick = uiState::onQuickSeekZoneLeftClick,
                onInvisibleButtonClick = uiState::onScreenTap,
                alignment = Alignment.Start
            )
            // Mirrors the left zone; only the alignment and the right-side callbacks and flow
            // differ.
            QuickSeekZone(
                modifier = Modifier.align(Alignment.CenterEnd),
                zoneWidth = uiState.quickSeekTouchZoneWidth,
                buttonAnimationState = uiState.quickSeekRightButtonAnimationRequestFlow,
                buttonText = uiState.quickSeekRightButtonText.value,
                isExpanded = uiState.screenRotationLandscape,
                longAnimationFinished = uiState::quickSeekRightButtonLongAnimFinished,
                hideAnimationFinished = uiState::quickSeekRightHideAnimationFinished,
                onButtonClick = uiState::onQuickSeekZoneRightClick,
                onInvisibleButtonClick = uiState::onScreenTap,
                alignment = Alignment.End
            )
        }
    }
}

/**
 * The panel is visible in Maximized mode when either the controls are MaximizedVisible or the end
 * banner is due for non-live content. For example, Maximized with controls hidden, showEndBanner
 * true and isLive false shows it; the same case with isLive true does not.
 */
@UnstableApi
@Composable
fun MaximizedControls(
    uiState: VideoControlsState
) {
    // In landscape the seekbar is inset 113 dp on each side, and in portrait 81 dp.
    val seekBarHorizontalPadding = if (uiState.screenRotationLandscape) 113.dp else 81.dp

    // The dim layer targets 35% black only when the controls are MaximizedVisible. When the panel
    // shows only for the end banner, the target alpha is 0, so the video is not dimmed.
    val controlsAlpha = animateFloatAsState(
        targetValue = if (uiState.controlsVisible == ControlsState.MaximizedVisible) 0.35f else 0f,
        animationSpec = controlsAppearAnimationSpec
    )

    AnimatedVisibility(
        visible = uiState.mode.value == Mode.Maximized &&
                ((uiState.controlsVisible == ControlsState.MaximizedVisible) || (uiState.showEndBanner && !uiState.isLive)),
        enter = fadeIn(controlsAppearAnimationSpec),
        exit = fadeOut(controlsAppearAnimationSpec)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Semi-transparent dark background
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(controlsAlpha.value)
                    .background(Color.Black)
            )

            // In landscape the speed buttons sit at the top below a toolbar-height spacer; in
            // portrait they go at the bottom, above the position text.
            if (uiState.screenRotationLandscape) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter),
                ) {
                    Spacer(modifier = Modifier.height(getToolbarHeight()))
                    SpeedButtons(uiState)
                }
            }

            // Once videoEnded is true, the play/pause button fades out with the same 200 ms spec,
            // while the rest of the panel can stay.
            PlayPauseButton(
                modifier = Modifier
                    .align(Alignment.Center)
                    .animatedVisibility(
                        visible = { !uiState.videoEnded },
                        animationSpec = controlsAppearAnimationSpec
                    ),
                isLarge = true,
                isPlaying = uiState.isPlaying.value,
                onPlayPauseClick = uiState::onPlayPauseClick,
            )


            // Bottom column, top to bottom: speed buttons (portrait only), position text, then the
            // seekbar. Starting a seekbar drag clears the pending hide task so the controls stay
            // up. Finishing or cancelling the drag schedules the hide again.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter),
            ) {
                if (!uiState.screenRotationLandscape)
                    SpeedButtons(uiState)

                UI.TextView(
                    uiState.videoPositionString.value,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 3.dp),
                    style = AppTextStyle.body11,
                    color = AppColor.foreground1
                )

                // Seekbar
                SeekBar(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = seekBarHorizontalPadding, end = seekBarHorizontalPadding, bottom = 18.dp),
                    position = uiState.videoSeekBarPosition,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = Color.White,
                    trackHeight = 2.dp,
                    onPositionChange = uiState::seekBarPositionChanged,
                    orientation = SeekBarOrientation.Horizontal,
                    thumbSize = 44.dp,
                    activeScale = 1.55f,
                    thumb = ComposableSingletonsVideoControlsOverlayKt.lambda_1271579195,
                    onValueChangeFinished = uiState::scheduleControlsHide,
                    onDragStart = uiState::clearControlsHideTask,
                    onDragCancelled = uiState::scheduleControlsHide,
                )
            }

            // Caption toggle button in the top-right corner
            val captionIcon = if (uiState.subtitlesEnabled) {
                // The active icon is chosen from subtitlesEnabled alone, whether or not subtitles
                // are available.
                R.drawable.btn_cc_active
            } else {
                R.drawable.btn_cc_inactive
            }
            // The 44 dp button sits in the top-right corner below the status bar and fades with
            // MaximizedVisible. It therefore fades out when the panel is shown only for the end
            // banner.
            val captionButtonSize = 44.dp
            Box(
                modifier = Modifier
                    .padding(end = 5.dp)
                    .statusBarsPadding()
                    .size(captionButtonSize)
                    .align(Alignment.TopEnd)
                    .noRippleClickable { uiState.onCCBtnClick() }
                    .animatedVisibility(
                        visible = { uiState.controlsVisible == ControlsState.MaximizedVisible },
                        animationSpec = controlsAppearAnimationSpec
                    ),
            ) {
                // When subtitlesAvailable is false, the icon is drawn at half opacity, but taps
                // still reach onCCBtnClick.
                androidx.compose.foundation.Image(
                    painter = painterResource(captionIcon),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .alpha(if (uiState.subtitlesAvailable) 1f else 0.5f),
                )
            }
        }
    }
}

/**
 * Offers three fixed presets: 1x, 1.5x and 2x. When speedButtonsEnabled is false, nothing is
 * emitted, not even the trailing 16 dp spacer.
 */
@Composable
fun ColumnScope.SpeedButtons(
    uiState: VideoControlsState
) {
    if (uiState.speedButtonsEnabled) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .animatedVisibility(
                    visible = { uiState.controlsVisible == ControlsState.MaximizedVisible },
                    animationSpec = controlsAppearAnimationSpec
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Selection uses exact float equality with selectedSpeed, so a speed such as 1.25
            // leaves no button highlighted.
            SpeedButton(
                iconRes = R.drawable.speed_1x,
                selected = uiState.selectedSpeed == 1.0f,
                action = { uiState.onSpeedChange(1.0f) }
            )
            // Buttons are separated by 11 dp gaps.
            Spacer(Modifier.width(11.dp))
            SpeedButton(
                iconRes = R.drawable.speed_1_5x,
                selected = uiState.selectedSpeed == 1.5f,
                action = { uiState.onSpeedChange(1.5f) }
            )
            Spacer(Modifier.width(11.dp))
            SpeedButton(
                iconRes = R.drawable.speed_2x,
                selected = uiState.selectedSpeed == 2.0f,
                action = { uiState.onSpeedChange(2.0f) }
            )
        }

        // This spacer lies outside the Row and its visibility modifier, so it stays in the column
        // while the buttons fade.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Each button is a 42 dp square whose whole area is tappable without a ripple. The selected-state
 * background fades in and out behind the icon, which is declared later and so is drawn on top.
 */
@Composable
fun SpeedButton(
    @DrawableRes iconRes: Int,
    selected: Boolean,
    action: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(42.dp)
            .noRippleClickable { action() }
    ) {
        AnimatedVisibility(
            visible = selected,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = AppColor.controlBgSelectedBg
                    )
            )
        }
        androidx.compose.foundation.Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
        )
    }
}

/**
 * This 200 ms tween is shared by the fades of the panel, the dim layer, the play/pause button, the
 * caption button and the speed buttons, so they move in step.
 */
val controlsAppearAnimationSpec = tween<Float>(durationMillis = 200)
