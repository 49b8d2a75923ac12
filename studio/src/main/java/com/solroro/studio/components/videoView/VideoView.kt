/*
 * Shows a video player in a box whose size, offset, scale and corner radius come from VideoState,
 * and keeps two local Animatables for offset and scale in step with that state. When the mode or
 * the controls-moved flag changes, both animate toward the state's targets; pinch gestures and
 * resize-button drags snap them instead. While not maximized, a one-pointer transform gesture
 * rescales the box within minZoom and maxZoom and pans it. In maximized mode it adds a subtitle
 * layer, a media3 SubtitleView fed with cues captured from the player, and an end image that also
 * fires onEnded. ResizeButton sits on the scaled box's top-right corner and hands taps and drags
 * back to VideoState, which returns the offset to move to.
 */
package com.solroro.studio.components.videoView

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.solroro.studio.R
import com.solroro.studio.components.ExoPlayerNativeView
import com.solroro.studio.components.pinchToZoomImage.detectMultiplePointerTransformGestures
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ShadowContainerView
import com.solroro.studio.utils.compose.CornerRadiusValues
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.toDpSize
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toInt
import com.solroro.studio.utils.compose.toPx
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Generic so one spec serves both the Float scale and the Offset Animatable; only the easing is
 * set, so tween's default duration applies.
 */
internal fun <T> defaultAnimationSpec(): TweenSpec<T> {
    return tween(
        easing = LinearOutSlowInEasing // 일반적인 부드러운 이즈딩
    )
}

@Composable
fun VideoView(
    modifier: Modifier = Modifier,
    isMaximized: Boolean = true,
    uiState: VideoState,
    videoControlsState: VideoControlsState,
    uri: Uri?,
    imageRes: Int? = null,
    isFillMode: Boolean = false,
    autoPlay: Boolean = false,
    isLandscape: Boolean = false,
    onEnded: (() -> Unit)? = null,
    useController: Boolean = true,
    hideControls: Boolean = false,
    muteVideo: Boolean = false,
    videoLoaded: (Size, Long) -> Unit,
) {
    // ===== 애니메이션 상태 =====
    val videoViewScale = remember { Animatable(1f) }
    // In landscape each seek zone takes half of the longer screen side after removing 60 dp, e.g.
    // a longer side worth 800 dp gives (800 - 60) / 2 = 370 dp; in portrait it is a fixed 121 dp.
    val quickSeekTouchZoneWidth = if (isLandscape) ((maxOf(UI.screenWidth, UI.screenHeight) - 60.dp.toPx()) / 2).toDp() else 121.dp
    // Written on every recomposition so the controls overlay always reads the width for the
    // current orientation.
    videoControlsState.quickSeekTouchZoneWidth = quickSeekTouchZoneWidth


    // 비디오 위치 오프셋
    val offset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // mode.value and this flag key the effect below, so only changes to them start a transition.
    val mode = uiState.mode
    val videoMovedByControl = uiState.wasVideoMovedByControls

    // 상태 변화 시 애니메이션 실행
    LaunchedEffect(mode.value, videoMovedByControl) {
        // Unspecified는 측정 전 상태, 애니메이션 건너뛰기
        if (uiState.contentOffset == Offset.Unspecified) return@LaunchedEffect
        // Offset and scale run in two child coroutines so they move together; a restart of the
        // effect cancels both before new targets are set.
        launch {
            // contentOffset is checked against Unspecified above, so animateTo never receives an
            // unmeasured offset.
            offset.animateTo(targetValue = uiState.contentOffset, animationSpec = defaultAnimationSpec())
        }
        launch {
            // Reads the target scale from uiState here, so the state must already hold the new
            // value when mode or the flag changes.
            videoViewScale.animateTo(targetValue = uiState.videoViewScale, animationSpec = defaultAnimationSpec())
        }
    }

    // 애니메이션 실행을 위한 스코프
    val coroutineScope = rememberCoroutineScope()

    // 비디오 뷰 컨테이너
    Box(modifier = Modifier
        .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // ===== 2. 비디오 뷰 컨테이너 =====
        AnimatedVisibility(
            visible = uiState.visible.value,
            modifier = modifier
                .size(uiState.contentSize.toDpSize())
                .offset(offset.value.x.toDp(), offset.value.y.toDp())
                .scale(videoViewScale.value)
                .shadow(3.dp, RoundedCornerShape(uiState.videoCornerRadius))
                .pointerInput(mode.value) { // 최대화 상태가 아니면 핀치 줌 동작
                    // The block restarts whenever mode.value changes; in Maximized it returns at
                    // once, leaving no gesture detection on the box.
                    if (uiState.mode.value == Mode.Maximized) return@pointerInput
                    // Each gesture step multiplies the stored scale by zoom and clamps it, e.g.
                    // scale 0.5, zoom 1.2, minZoom 0.3, maxZoom 1 gives 0.6; pan is added to the
                    // current offset.
                    detectMultiplePointerTransformGestures(
                        pointerCount = constantStateOf(1),
                        onGesture = { centroid, pan, zoom, rotation ->
                            uiState.videoViewScale = minOf(
                                maxOf(uiState.videoViewScale * zoom, uiState.minZoom), uiState.maxZoom
                            )
                            coroutineScope.launch {
                                // snapTo stops any running animateTo on the same Animatable, so a
                                // pinch cuts a pending mode transition short.
                                videoViewScale.snapTo(uiState.videoViewScale)
                                offset.snapTo(offset.value + pan)
                            }
                        },
                        onGestureEnd = {

                        }
                    )
                },
            enter = EnterTransition.None,
            exit = fadeOut(tween(durationMillis = 300))
        ) {
            // ===== 3. 비디오 화면 =====
            Box(
                modifier = Modifier.graphicsLayer(
                    scaleX = videoControlsState.playerScale,
                    scaleY = videoControlsState.playerScale,
                    translationX = videoControlsState.playerOffsetX,
                    translationY = videoControlsState.playerOffsetY
                )
            ) {
                // Fill mode is passed as 1 or 0; the cue callback stores cues in uiState, which
                // the subtitle layer below reads.
                ExoPlayerNativeView(
                    uri,
                    Modifier.align(Alignment.Center),
                    isMaximized,
                    useController,
                    if (isFillMode) 1 else 0,
                    // Controls props
                    videoControlsState.isPlaying,
                    videoLoaded,
                    videoControlsState.videoPlaybackPosition,
                    videoControlsState::playbackPositionChanged,
                    videoControlsState::onIsLoadingChanged,
                    videoControlsState.selectedSpeed,
                    { uiState.cues = it },
                    { uiState.onSubtitlesAvailable() },
                    videoControlsState.controller,
                    isMuted = muteVideo
                )
            }

            // Subtitle View
            if (videoControlsState.subtitlesEnabled && videoControlsState.mode.value == Mode.Maximized) {
                // Shown only with subtitles enabled in Maximized mode; when hideControls is true
                // the bottom padding grows from 28 dp to 78 dp.
                ComposeSubtitleView(
                    cues = uiState.cues,
                    modifier = Modifier
                        .padding(start = 28.dp, end = 28.dp, bottom = if (hideControls) 78.dp else 28.dp)
                )
            }
            // onEnded is fired only from inside this branch, so it needs an imageRes and Maximized
            // mode.
            if (imageRes != null && videoControlsState.mode.value == Mode.Maximized) { // 이미지는 맥시마이즈 상태
                // Keyed on both flags, so the callback runs again each time they change into an
                // ended, non-live state, not on every recomposition.
                LaunchedEffect(videoControlsState.videoEnded, videoControlsState.isLive) {
                    if (videoControlsState.videoEnded && !videoControlsState.isLive) {
                        onEnded?.invoke()
                    }
                }
                // The image fades in over one second once a non-live video ends and fades out if
                // playback resumes.
                AnimatedVisibility(
                    visible = videoControlsState.videoEnded && !videoControlsState.isLive,
                    enter = fadeIn(tween(durationMillis = 1000)),
                    exit = fadeOut()
                ) {
                    Image(
                        painterResource(imageRes),
                        contentDescription = null,
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // 컨트롤 오버레이
            VideoControlsOverlay(
                uiState = videoControlsState,
                showSeekbarOnLastFrame = imageRes != null
            )
        }
        // ===== 4. 리사이즈 버튼 =====
        ResizeButton(
            visible = videoControlsState.controlsVisible == ControlsState.MinimizedVisible,
            offsetX = offset.value.x + uiState.contentSize.width * (videoViewScale.value + 1) / 2,
            offsetY = offset.value.y + uiState.contentSize.height * (1 - videoViewScale.value) / 2,
            scale = if (videoViewScale.value > uiState.middleZoom) 1f
            else (videoViewScale.value - uiState.minZoom) / (uiState.middleZoom - uiState.minZoom),
            onClick = {
                val targetOffset = uiState.onResizeButtonClick()
                coroutineScope.launch {
                    // onResizeButtonClick has already updated uiState.videoViewScale and returns
                    // the matching offset, so scale and offset animate to one consistent target.
                    videoViewScale.animateTo(uiState.videoViewScale, defaultAnimationSpec())
                }
                coroutineScope.launch {
                    offset.animateTo(targetOffset, defaultAnimationSpec())
                }
            },
            onDrag = {
                val newOffset = uiState.onResizeButtonDrag(it)
                coroutineScope.launch {
                    // Drags snap rather than animate so the box follows the finger without lag;
                    // the state computes both the new scale and the offset.
                    videoViewScale.snapTo(uiState.videoViewScale)
                    offset.snapTo(newOffset)
                }
            },
            onDragEnd = uiState::onResizeButtonDragEnd,
            onDragStart = uiState::onResizeButtonDragStart)
    }
}


/**
 * 리사이즈 버튼
 * - 클릭: 최소화/최대화 토글
 * - 드래그: 위치 이동
 */
@Composable
fun ResizeButton(
    visible: Boolean,
    offsetX: Float,
    offsetY: Float,
    scale: Float,
    onClick: () -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragStart: () -> Unit
) {
    // offsetX and offsetY give the point the button centres on; VideoView passes the top-right of
    // the scaled box, e.g. x 0, width 400, scale 0.5 gives 300, since scale acts about the box
    // centre. The image grows from 30 to 36 dp as scale goes from 0 to 1.
    val alpha = remember { Animatable(0f) }

    // 가시성 변화 시 애니메이션 실행
    LaunchedEffect(visible) {
        // Showing fades in over 230 ms, while hiding snaps to zero at once.
        if (visible) {
            alpha.animateTo(1f, tween(durationMillis = 230))
        } else {
            alpha.snapTo(0f) // 즉시 완전 투명하게
        }
    }

    // 44.dp 크기의 박스로 버튼과 터치 영역을 감싸고 오프셋 적용
    Box(
        modifier = Modifier
            .size(44.dp)
            .offset { IntOffset((offsetX - 22.dp.toPx()).roundToInt(), (offsetY - 22.dp.toPx()).roundToInt()) }
            .alpha(alpha.value)
            .then(
                // 보일 때만 드래그와 탭 제스처 처리
                if (visible) {
                    // Gesture handlers are attached only while visible, so a hidden button takes
                    // no touches and lets them reach the video box.
                    Modifier
                        .pointerInput(Unit) {
                            // A cancelled drag also calls onDragEnd, so VideoState always sees the
                            // drag close.
                            detectDragGestures(
                                onDragStart = { onDragStart() },
                                onDragEnd = { onDragEnd() },
                                onDragCancel = { onDragEnd() },
                                onDrag = { change, dragAmount -> onDrag(dragAmount) }
                            )
                        }
                        .pointerInput(Unit) {
                            // Taps use a separate pointerInput so a press that never turns into a
                            // drag still counts as a click.
                            detectTapGestures(onTap = { onClick() })
                        }
                } else {
                    // Hidden state adds nothing, leaving only size, offset and alpha.
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // --- 배경 방향 ---
        ShadowContainerView(
            shadowColor = LocalColors.current.bottomActionButtonShadowColor,
            // 그림자 영역을 찾기 위해 눈에 보이는 배경색을 검은색으로 지정합니다.
            color = Color.Black,
            cornersRadiusValues = CornerRadiusValues.AllPercent(50),
            shadowRadius = 6.dp,
            modifier = Modifier,
            offsetY = 3.dp
        ) { shadowModifier ->
            Image(
                painter = painterResource(id = R.drawable.resize_button),
                contentDescription = null,
                modifier = shadowModifier
                    .size(30.dp + 6.dp * scale)
            )
        }

    }
}

/**
 * Builds a CaptionStyleCompat with a transparent cue background and no text edge, so only
 * windowColor draws behind the text, then applies it with fixed size and padding.
 */
private fun setPlayerSubStyle(
    subView: SubtitleView,
    font: Typeface,
    foregroundColor: Int,
    windowColor: Int,
) {
    val playerSubStyle = CaptionStyleCompat(
        foregroundColor,
        android.graphics.Color.TRANSPARENT,
        windowColor,  // 자막 영역 background color
        CaptionStyleCompat.EDGE_TYPE_NONE,
        android.graphics.Color.TRANSPARENT,
        font  // 자막 폰트
    )
    // Embedded sizes and styles are turned off first so the style and size set here are not
    // replaced by those in each cue.
    subView.apply {
        // 이 두 값을 false로 지정해야 setStyle() 에서 지정한 자막의 색과 스타일 정보가 제대로 적용됨.
        setApplyEmbeddedFontSizes(false)  // true will cause subtitle box sizes to vary by cue
        setApplyEmbeddedStyles(false) // true will cause the subtitle color and style to revert to default.
        setStyle(playerSubStyle)
        // A zero fraction puts cues at the very bottom of the view; the distance from the video
        // edge then comes only from the Compose padding.
        setBottomPaddingFraction(0f)
        // A fixed 20 sp keeps the text the same size whatever size the view takes.
        setFixedTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            20f,
        ) // 자막 size
        // Padding sits between the subtitle text and its background window, 20 dp at the sides, 10
        // dp top and 9 dp bottom.
        setPadding(
            20.dp.toIntPx(),
            10.dp.toIntPx(), // 자막 view의 padding값 (자막 text와 background 사이)
            20.dp.toIntPx(),
            9.dp.toIntPx()
        )
    }
}

/**
 * The factory runs once per view, so colours and font are applied only at creation; later
 * recompositions push only the new cues through update.
 */
@Composable
fun ComposeSubtitleView(
    cues: List<Cue>,
    modifier: Modifier
) {
    val context = LocalContext.current
    // Both colours are turned into ARGB ints because the platform CaptionStyleCompat takes Int
    // colours, not Compose Color.
    val foregroundColor = AppColor.foreground1.toInt()
    val windowColor = LocalColors.current.subtitlesBackgroundColor.toInt()

    // remember keeps the font for as long as this composable stays in the composition, so it is
    // looked up from resources only once.
    val customFont = remember {
        ResourcesCompat.getFont(context, AppTextStyle.subtitle5.fontResource)
    }

    // update runs on every recomposition, so a new cues list from the player shows at once.
    AndroidView(
        factory = { ctx: Context ->
            SubtitleView(ctx).apply {
                setPlayerSubStyle(this, customFont!!, foregroundColor, windowColor)
            }
        },
        modifier = modifier,
        update = { subtitleView ->
            subtitleView.setCues(cues)
        }
    )
}
