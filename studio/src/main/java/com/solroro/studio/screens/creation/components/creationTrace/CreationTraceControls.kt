/*
 * Draws the on-screen controls for tracing mode. A right column holds refresh, an opacity slider,
 * drag, layers/reset and a timelapse record button with a label. A left column holds smart trace,
 * lens, auto-track and surface toggles, and each column sits over a fading gradient. Visibility
 * flags from CreationTraceControlsState become 500 ms alpha animations, and most buttons ignore
 * taps until their alpha is exactly 1. The right column stores its measured top in
 * refreshButtonOffset once, and the left column uses it as top padding, so the left column lines
 * up only after the right one has been laid out.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.SeekBar
import com.solroro.studio.components.SeekBarOrientation
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.toIntPx

import java.time.LocalTime
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Length in milliseconds of every button fade and both panel background fades.
 */
const val traceButtonsVisibilityAnimDuration = 500

/**
 * Stacks the right panel and then the left panel in one full-size Box; all callbacks and canResume
 * go to the right panel, while the left panel reads only uiState.
 */
@Composable
fun CreationTraceControls(
    modifier: Modifier,
    uiState: CreationTraceControlsState,
    opacityChanged: (Float) -> Unit,
    onRefreshBtnClick: () -> Unit,
    onResetDragModeBtnClick: () -> Unit,
    onLayersBtnClick: () -> Unit,
    onRecordButtonClick: () -> Unit,
    canResume: Boolean,
) {
    Box(modifier.fillMaxSize()) {
        RightControlsPanel(uiState, opacityChanged, onRefreshBtnClick, onResetDragModeBtnClick, onLayersBtnClick, onRecordButtonClick, canResume)
        LeftControlsPanel(uiState)
    }
}

/**
 * Right-edge strip 142dp wide that stacks its buttons from the bottom upward, with the record
 * label laid over it at a position measured from the record button.
 */
@Composable
fun BoxScope.RightControlsPanel(
    uiState: CreationTraceControlsState,
    opacityChanged: (Float) -> Unit,
    onRefreshBtnClick: () -> Unit,
    onResetDragModeBtnClick: () -> Unit,
    onLayersBtnClick: () -> Unit,
    onRecordButtonClick: () -> Unit,
    canResume: Boolean,
) {
    // Most buttons show only when their own flag and controlsVisible are both true, so hiding
    // controls fades them all out together.
    val refreshBtnVisible = buttonAlpha(uiState.refreshButtonVisible && uiState.controlsVisible)
    val opacitySliderVisible = buttonAlpha(uiState.opacitySliderVisible && uiState.controlsVisible)
    val dragBtnVisible = buttonAlpha(uiState.dragButtonVisible && uiState.controlsVisible)
    // An enabled layers button stays up even while the other controls are hidden, because it needs
    // only its own flag and either enabled or controlsVisible.
    val layersBtnVisible = buttonAlpha(uiState.layersButtonVisible && (uiState.layersButtonEnabled.value || uiState.controlsVisible))
    // This uses OR, so the record button shows when either flag is set; it can stay up with the
    // other controls hidden.
    val recordBtnVisible = buttonAlpha(uiState.recordButtonVisible || uiState.controlsVisible)

    // Bottom edge of the record button in root pixels, written after each layout and read by the
    // label offset below; it is 0 until the first layout.
    val recordBtnBottom = remember {
        mutableStateOf(0f)
    }
    Box(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(142.dp)

    ) {
        //background

        ControlsPanelBackground(uiState.rightPanelBackgroundVisible, false)

        Box(
            Modifier
                .fillMaxSize()
                .padding(
                    end = uiState.arButtonPadding,
                    bottom = uiState.contentBottomPadding
                )
        ) {

            // Anchored to the bottom-end, so when space runs short the slider's weight makes it
            // give up room before the buttons do.
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .onGloballyPositioned {
                        // The column's top is recorded only while the offset is still 0.dp, so it
                        // is measured once; a column that really sits at y 0 would be measured
                        // again on every layout.
                        if (uiState.refreshButtonOffset == 0.dp)
                            uiState.refreshButtonOffset = it.positionInParent().y.toDp()
                    }

            ) {
                Spacer(Modifier.height(10.dp))

                TraceButton(
                    modifier = Modifier,
                    alpha = refreshBtnVisible,
                    iconRes = R.drawable.ar_btn_refresh,
                    text = "TraceRefreshButton".localized,
                    isRotating = uiState.isRecalibrateButtonAnimated,
                    onClick = onRefreshBtnClick,
                )
                Spacer(Modifier.height(27.dp))
                // Height is capped at 200dp, and weight with fill false lets the slider shrink
                // below that when the column lacks room, rather than pushing buttons off screen.
                SeekBar(
                    Modifier
                        .heightIn(0.dp, 200.dp)
                        .weight(1f, false)
                        .align(Alignment.CenterHorizontally),
                    opacitySliderVisible,
                    uiState.opacitySliderPositionState,
                    AppTheme.colors.traceControlsBtn,
                    AppTheme.colors.traceControlsBtn,
                    10.dp,
                    {
                        // The state is updated first so the thumb follows the drag, then the
                        // caller hears the new opacity.
                        uiState.onOpacitySliderPositionChange(it)
                        opacityChanged(it)

                    },
                    SeekBarOrientation.Vertical,
                    44.dp,
                    1.25f,
                    {},
                    trackPadding = 4.dp
                )
                Spacer(Modifier.height(27.dp))
                // The back icon shows while drag mode is on, because the front side is the "off"
                // state.
                ToggleableTraceButton(
                    modifier = Modifier,
                    alpha = dragBtnVisible,
                    iconRes = R.drawable.ar_btn_drag_dark,
                    iconResBack = R.drawable.ar_btn_drag,
                    text = "TraceDragButton".localized,
                    isFrontSide = !uiState.dragModeOn.value,
                    onClick = uiState::onDragModeBtnClick
                )
                Spacer(Modifier.height(10.dp))
                // The reset button is drawn in the same Box on top of the layers button, so while
                // dragResetButtonVisible it fades in over 300ms and covers it.
                Box {

                    TraceButton(
                        modifier = Modifier,
                        alpha = layersBtnVisible,
                        iconRes = R.drawable.ar_btn_layers,
                        text = "TraceLayersButton".localized,
                        onClick = onLayersBtnClick,
                        enabled = uiState.layersButtonEnabled,
                    )
                    androidx.compose.animation.AnimatedVisibility(
                        visible = uiState.dragResetButtonVisible,
                        enter = fadeIn(tween(300)),
                        exit = fadeOut(tween(300))
                    ) {
                        TraceButton(
                            modifier = Modifier,
                            iconRes = R.drawable.ar_btn_reset,
                            text = "TraceResetButton".localized,
                            backgroundColor = AppColor.accent3,
                            onClick = onResetDragModeBtnClick,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                // With recording disabled, a 76dp spacer takes the record button's height (8 + 40
                // + 28dp) so the buttons above keep their positions.
                if (uiState.timelapseRecordingEnabled)
                    RecordButton(
                        recording = uiState.isRecording,
                        progress = uiState.startRecordingProgressBarPosition.value,
                        alpha = recordBtnVisible,
                        modifier = Modifier.onGloballyPositioned {
                            recordBtnBottom.value = it.boundsInRoot().bottom
                        },
                        onClick = onRecordButtonClick,
                    )
                else Spacer(Modifier.height(76.dp))
            }
        }

        if (uiState.timelapseRecordingEnabled) {
            // Status bar height in pixels, subtracted below when turning the record button's root
            // coordinate into this Box's offset.
            val yPadding = UI.statusBarHeight.toIntPx()
            // Label placed just above the record button
            Box(
                Modifier
                    .width(76.dp)
                    .align(Alignment.TopEnd)
                    .offset {
                        // Vertical offset = record bottom − status bar − 22dp. Example: bottom
                        // 2000px, status bar 80px, 22dp at density 3 = 66px, giving 1854px down
                        // from the top.
                        IntOffset(0, recordBtnBottom.value.roundToInt() - yPadding - 22.dp.toIntPx())
                    }
            ) {

                TraceButtonText(
                    Modifier.align(Alignment.TopCenter),
                    when {
                        // The first match wins: elapsed time while recording, a starting text
                        // while the start progress animation runs, then resume if possible, else
                        // the default label.
                        uiState.isRecording -> secondsFormat(uiState.recordingTime)
                        uiState.startRecordingProgressBarPosition.isRunning -> "TraceStartingRecordingButton".localized
                        canResume -> "TraceResumeButton".localized
                        else -> "TraceTimelapseRecordingButton".localized
                    }
                )
            }
        }
    }
}

/**
 * Uses h:mm:ss once an hour is reached and mm:ss below that, e.g. 3725 gives "1:02:05" and 125
 * gives "02:05". LocalTime.ofSecondOfDay accepts only 0 to 86399 and throws DateTimeException
 * otherwise, so input must stay under one day.
 */
fun secondsFormat(s: Int): String {
    val time = LocalTime.ofSecondOfDay(s.toLong())
    return if (time.hour != 0)
        String.format(Locale.getDefault(), "%d:%02d:%02d", time.hour, time.minute, time.second)
    else String.format(Locale.getDefault(), "%02d:%02d", time.minute, time.second)
}

/**
 * Left strip 142dp wide whose column starts level with the right panel's measured top; its toggles
 * send clicks to uiState or its listener.
 */
@Composable
fun BoxScope.LeftControlsPanel(
    uiState: CreationTraceControlsState,
) {
    val surfaceBtnVisible = buttonAlpha(uiState.surfaceButtonVisible && uiState.controlsVisible)
    val autoTrackBtnVisible = buttonAlpha(uiState.autoTrackButtonVisible && uiState.controlsVisible)
    val smartTraceBtnVisible = buttonAlpha(uiState.smartTraceButtonVisible && uiState.controlsVisible)
    val wideLensBtnVisible = buttonAlpha(uiState.wideLensButtonVisible && uiState.controlsVisible)

    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(142.dp)
            .align(Alignment.TopStart)
    ) {
        //background

        ControlsPanelBackground(uiState.leftPanelBackgroundVisible, isLeft = true)

        // The top padding comes from refreshButtonOffset, which is 0 until the right panel has
        // been measured.
        Column(
            Modifier.align(Alignment.TopStart).padding(start = uiState.arButtonPadding, top = uiState.refreshButtonOffset)
        ) {
            Spacer(Modifier.height(10.dp))
            // Smart trace shows its front side when off. Both sides use the same icon, so a flip
            // changes only the background to accent1 and the text.
            val isOff = uiState.uiMode == CreationTraceControlsState.UiMode.SmartTraceOff
            ToggleableTraceButton(
                modifier = Modifier,
                alpha = smartTraceBtnVisible,
                iconRes = R.drawable.ar_btn_smart_trace,
                iconResBack = R.drawable.ar_btn_smart_trace,
                text = if (isOff) "TraceSmartTraceOffButton".localized
                else "TraceSmartTraceOnButton".localized,
                isFrontSide = isOff,
                backColor = AppColor.accent1,
                onClick = uiState.listener::onSmartTraceButtonClick
            )
            Spacer(Modifier.height(10.dp))
            ToggleableTraceButton(
                modifier = Modifier,
                alpha = wideLensBtnVisible,
                iconRes = R.drawable.ar_btn_lens,
                iconResBack = R.drawable.ar_btn_lens,
                text = "TraceLensButton".localized,
                isFrontSide = !uiState.isWideLens.value,
                backColor = AppColor.accent1,
                onClick = uiState.listener::onWideLensButtonClick,
                )

            Spacer(Modifier.height(10.dp))


            // The button is composed only while its alpha is above 0. After a fade-out ends, it
            // and its spacer leave the layout and the surface button moves up; during the fade
            // they still take space.
            if (autoTrackBtnVisible.value > 0f) {
                ToggleableTraceButton(
                    modifier = Modifier,
                    alpha = autoTrackBtnVisible,
                    iconRes = R.drawable.ar_btn_auto_track,
                    iconResBack = R.drawable.ar_btn_auto_track,
                    text =
                    if (uiState.autoTrackEnabled.value) "TraceAutoTrackOnButton".localized
                    else "TraceAutoTrackOffButton".localized,
                    isFrontSide = !uiState.autoTrackEnabled.value,
                    backColor = AppColor.accent1,
                    onClick = uiState.listener::onAutoTrackButtonClick
                )

                Spacer(Modifier.height(10.dp))
            }
            // Square surface size shows the front icon and any other size shows the back one.
            ToggleableTraceButton(
                modifier = Modifier,
                alpha = surfaceBtnVisible,
                iconRes = R.drawable.surface_square,
                iconResBack = R.drawable.surface_rectangle,
                text = "TraceSurfaceButton".localized,
                isFrontSide = uiState.surfaceSize.value == AROutlineLayer.Size.Square,
                backColor = AppColor.accent1,
                onClick = uiState::onSurfaceBtnClick,
                enabled = uiState.surfaceButtonEnabled,
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Full-size gradient behind one panel, fading in or out over 500ms as visible changes.
 */
@Composable
fun ControlsPanelBackground(
    visible: Boolean,
    isLeft: Boolean
) {
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(traceButtonsVisibilityAnimDuration))
    // The color order is reversed for the right panel, so the Start color sits at the outer screen
    // edge in both panels and the End color faces the center.
    val gradientColors = if (isLeft) listOf(
        AppTheme.colors.traceControlsGradientBackgroundStart,
        AppTheme.colors.traceControlsGradientBackgroundEnd
    ) else listOf(
        AppTheme.colors.traceControlsGradientBackgroundEnd,
        AppTheme.colors.traceControlsGradientBackgroundStart
    )
    Box(
        Modifier
            .fillMaxSize()
            .alpha(alpha)
            .background(Brush.horizontalGradient(gradientColors))
    )
}

/**
 * Returns the animated State rather than its value, so buttons can pass it on and read it during
 * their own composition; it runs from 0 to 1 or back over 500ms.
 */
@Composable
fun buttonAlpha(visible: Boolean) = animateFloatAsState(if (visible) 1f else 0f, tween(traceButtonsVisibilityAnimDuration))

/**
 * Timelapse button 50dp wide and 76dp tall. It shows a stop icon while recording; otherwise it
 * draws a ring, a countdown arc for progress and a center dot.
 */
@Composable
fun RecordButton(
    recording: Boolean,
    progress: Float,
    alpha: State<Float>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Taps count only when alpha is exactly 1, so a button still fading in or out ignores clicks.
    val isVisible by remember {derivedStateOf { alpha.value == 1f }}

    Column(
        Modifier
            .width(50.dp)
            .alpha(alpha.value)
            .then(modifier.composed {
                // A null indication means no ripple is drawn; the click area covers the whole 50dp
                // column.
                Modifier.clickable(
                    remember { MutableInteractionSource() },
                    null
                ) { if (isVisible) onClick() }
            }),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(8.dp))
        // Swaps between the stop image and the drawn idle icon. The enter scale waits 100ms, so
        // the new icon grows only after the old one has shrunk in its own 100ms.
        AnimatedContent(
            targetState = recording,
            Modifier.size(40.dp).align(Alignment.CenterHorizontally),
            transitionSpec = {
                scaleIn(tween(100, 100), .7f) togetherWith scaleOut(tween(100), .7f)
            },
            label = ""
        ) { icon ->
            if (icon)
                Image(
                    painter = painterResource(id = R.drawable.ar_btn_stop_record),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp)
                )
            else Canvas(Modifier.size(40.dp)) {
                // For the 40dp canvas, v is 20dp, sw is 2dp and r is 18dp, so the 2dp ring stays
                // inside the bounds.
                val v = size.width / 2
                val sw = 2.dp.toPx()
                val r = v - sw
                drawCircle(Color.Black, r, alpha = .1f)
                drawCircle(
                    Color.White,
                    radius = r,
                    style = Stroke(2.dp.toPx())
                )
                // The arc starts at 360·progress − 90° and sweeps 360·(1 − progress), so it always
                // ends at the top (−90°). For progress 0.25 it starts at 0° and sweeps 270°. At 1
                // the sweep is zero, and at 0 nothing is drawn.
                if (progress != 0f)
                    // Bounds at (sw, sw) with side 2r center the arc on the white ring.
                    drawArc(
                        AppColor.accent4,
                        360 * progress - 90f,
                        360f * (1f - progress),
                        false,
                        Offset(sw, sw),
                        Size(r * 2f, r * 2f),
                        alpha = .7f,
                        style = Stroke(2.dp.toPx())
                    )
                // A solid white dot of radius 10dp sits in the middle of the idle icon.
                drawCircle(
                    Color.White,
                    radius = 10.dp.toPx()
                )
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}


/**
 * Circular 32dp icon with a 6dp margin, giving a 44dp footprint. It can spin continuously while
 * isRotationAnimationEnabled is true, and uses the disabled color when not enabled.
 */
@Composable
fun TraceButtonImage(
    modifier: Modifier,
    isRotationAnimationEnabled: MutableState<Boolean> = mutableStateOf(false),
    iconRes: Int,
    backgroundColor: Color,
    enabled: Boolean,
) {

    // One 0–360° turn that repeats every 2000ms. It is only sampled by play time here and never
    // run on its own.
    val animation = remember {
        TargetBasedAnimation(
            animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Restart),
            typeConverter = Float.VectorConverter,
            initialValue = 0f,
            targetValue = 360f,
        )
    }

    val rotation = remember { mutableFloatStateOf(0f) }

    val scope = rememberCoroutineScope()
    val playTime = remember { mutableLongStateOf(0L) }

    // The loop is launched in the composable's scope, not the effect's, so a key change does not
    // cancel it. Instead it checks the flag after each frame and stops once it is false, leaving
    // the icon at its last angle.
    LaunchedEffect(isRotationAnimationEnabled.value) {
        if (isRotationAnimationEnabled.value){
            scope.launch {
                // Drive the rotation frame by frame while the animation is enabled
                val startTime = withFrameNanos { it }
                // The first frame time is the origin, so play time starts at zero; after 500ms the
                // rotation is 90°.
                do {
                    playTime.longValue = withFrameNanos { it } - startTime
                    rotation.floatValue = animation.getValueFromNanos(playTime.longValue)
                } while (isRotationAnimationEnabled.value)

            }

        }
    }


    // Shadow with a nonzero elevation clips to CircleShape by default, so the background fills a
    // circle.
    Box(
        modifier
            .padding(6.dp)
            .size(32.dp)
            .shadow(4.dp, CircleShape)
            .background(if (enabled) backgroundColor else LocalColors.current.traceControlsBtnDisabled)
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)

                .rotate(rotation.floatValue),


                )

    }
}

/**
 * Centered white label under each button, also used for the record label.
 */
@Composable
fun TraceButtonText(
    modifier: Modifier,
    text: String
) {
    Text(
        text,
        modifier,
        AppColor.foreground1,
        textAlign = TextAlign.Center,
        style = AppTheme.typography.openSansRegular_12_lineHeight_14_shadow_5.composeStyle
    )
}

/**
 * Momentary button with an icon and a label. It turns accent4 while held and fades back over
 * 300ms, and calls onClick only on a completed tap while it is enabled and fully visible.
 */
@Composable
fun TraceButton(
    modifier: Modifier,
    alpha: State<Float> = mutableFloatStateOf(1f),
    iconRes: Int,
    text: String,
    isRotating: MutableState<Boolean> = mutableStateOf(false),
    backgroundColor: Color = AppTheme.colors.traceControlsBtn,
    onClick: (() -> Unit)? = null,
    enabled: State<Boolean> = mutableStateOf(true),
) {
    val isButtonPressed = remember { mutableStateOf(false) }
    // The pressed color replaces the background only while a finger is down; animateColorAsState
    // smooths both changes.
    val bgdColor = if (isButtonPressed.value) AppColor.accent4 else backgroundColor
    val animatedBgdColor by animateColorAsState(
        bgdColor,
        animationSpec = tween(300),
    )
    val isVisible by remember {derivedStateOf { alpha.value == 1f }}
    Column(
        Modifier
            .width(50.dp)
            .alpha(alpha.value)
            .then(modifier.pointerInput(Unit) {
                // onPress runs for every touch. tryAwaitRelease returns true only when the finger
                // lifts rather than the gesture being cancelled, so dragging away clears the
                // highlight without clicking.
                detectTapGestures(
                    onPress = {
                        if (enabled.value && isVisible) {
                            isButtonPressed.value = true
                            val released = tryAwaitRelease()
                            isButtonPressed.value = false
                            if (released) onClick?.invoke()
                        }
                    }
                )
            }),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TraceButtonImage(
            Modifier
                .align(Alignment.CenterHorizontally),
            iconRes = iconRes,
            backgroundColor = animatedBgdColor,
            enabled = enabled.value,
            isRotationAnimationEnabled = isRotating
        )
        TraceButtonText(
            Modifier
                .align(Alignment.CenterHorizontally),
            text
        )
    }
}


/**
 * Two-faced button that flips around its vertical axis between the front icon and color and the
 * back icon and color as isFrontSide changes; clicks are gated by enabled and full visibility.
 */
@Composable
fun ToggleableTraceButton(
    modifier: Modifier,
    alpha: State<Float> = mutableFloatStateOf(1f),
    iconRes: Int,
    iconResBack: Int,
    text: String,
    isFrontSide: Boolean,
    isRotating: MutableState<Boolean> = mutableStateOf(false),
    frontColor: Color = AppTheme.colors.traceControlsBtn,
    backColor: Color = AppColor.accent3,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val isButtonVisible by remember {derivedStateOf { alpha.value == 1f }}
    // The flip angle eases from 0° (front) to 180° (back) over 300ms.
    val rotation by animateFloatAsState(
        if (isFrontSide) 0f else 180f,
        tween(300, easing = LinearOutSlowInEasing)
    )
    // The front face is shown up to 90° and the back face past it, so only the face turned toward
    // the viewer is drawn.
    val frontSideVisibility by remember { derivedStateOf { if (rotation > 90) 0f else 1f } }
    Column(
        Modifier
            .width(50.dp)
            .alpha(alpha.value)
            .then(modifier.composed {
                // A null indication means no ripple; taps while disabled or during a fade do
                // nothing.
                Modifier.clickable(
                    remember { MutableInteractionSource() },
                    null
                ){ if (enabled && isButtonVisible) onClick?.invoke() }
            }),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
        ) {
            TraceButtonImage(
                Modifier
                    .alpha(frontSideVisibility)
                    .graphicsLayer {
                        rotationY = rotation
                        cameraDistance = 8f

                    },
                iconRes = iconRes,
                isRotationAnimationEnabled = isRotating,
                backgroundColor = frontColor,
                enabled = enabled,
            )

            TraceButtonImage(
                Modifier
                    .alpha(1 - frontSideVisibility)
                    .graphicsLayer {
                        // The back face is offset by 180°, so at rotation 180 it sits at 360°
                        // facing the viewer. At rotation 120 the front is hidden and the back is
                        // at 300°, 60° short of facing.
                        rotationY = 180 + rotation
                        cameraDistance = 8f

                    },
                iconRes = iconResBack,
                isRotationAnimationEnabled = isRotating,
                backgroundColor = backColor,
                enabled = enabled,
            )

        }
        // The label stays still while only the icon flips.
        TraceButtonText(
            Modifier
                .align(Alignment.CenterHorizontally),
            text
        )
    }
}
