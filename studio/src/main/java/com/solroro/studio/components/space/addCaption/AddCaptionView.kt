/*
 * Shows a screen where the user writes a caption for an image or a video and then sends it as a
 * space post. A per-space state object from getAddCaptionState is refilled from the parameters on
 * every composition. It holds the scroll position, caption text, loading flag and dialog state,
 * and it forwards send and video-tap events through its listener. The layout follows the keyboard
 * height: it clears focus when the keyboard closes, pads the bottom by the part the keyboard
 * covers, scrolls to the end, and puts a tap-to-dismiss layer over everything above the caption
 * field. On entry a full-screen overlay fades out, and back cancels unless a dialog box is
 * showing.
 */
package com.solroro.studio.components.space.addCaption

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.ExoPlayerNativeView
import com.solroro.studio.components.space.components.SendTextView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.solroroApp.components.SpinnerView
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toDp
import kotlin.math.max

@Composable
fun AddCaptionView(
    spaceId: String,
    bitmap: Bitmap? = null,
    uri: Uri? = null,
    contentType: AddCaptionViewContentType,
    showNavigationBarPadding: Boolean,
    onCancel: () -> Unit,
    onSuccess: (spacePost: SpacePostDomainModel, contentType: AddCaptionViewContentType) -> Unit,
) {
    // These assignments run on every recomposition, so the state always holds the latest bitmap,
    // uri, content type and success callback, not only the ones from the first call.
    val state = getAddCaptionState(SpaceId(spaceId)).apply {
        this.bitmap = bitmap
        this.videoUri = uri
        this.contentType = contentType
        this.listener.setSuccessCallback(onSuccess)
    }

    LaunchedEffect(Unit) {
        state.reset() // 중요* LaunchedEffect가 key에 의해 여러번 실행되지 않도록 처리 필수
    }

    val screenHeight = UI.screenHeight

    val focusManager = LocalFocusManager.current
    // The keyboard inset is read in pixels. Every keyboard open or close changes this value, which
    // recomposes the screen and recomputes the bottom spacer below.
    val imeHeight = WindowInsets.ime.asPaddingValues().calculateBottomPadding().toPx()
    LaunchedEffect(imeHeight) {
        // A height of zero means the keyboard has closed, for example through the system back
        // gesture. Clearing focus then keeps the caption field from staying focused with no
        // keyboard on screen.
        if (imeHeight == 0f) {
            focusManager.clearFocus()
        }
    }

    // This is keyed on the scroll range, so it runs again whenever the content grows, typically
    // when the keyboard spacer appears. Jumping to the new maximum keeps the caption field at the
    // bottom in view above the keyboard.
    LaunchedEffect(state.contentScrollState.maxValue) {
        state.contentScrollState.scrollTo(state.contentScrollState.maxValue)
    }

    // This logs on every recomposition, which includes every frame of a keyboard animation.
    Log.v("ADDCaptionViewTAG", "screenHeight: $screenHeight, imeHeight: $imeHeight")

    // The flag starts true, so the first target alpha is 1. The effect below flips it to false
    // right after the first composition, and the overlay then animates from 1 to 0 over 160 ms,
    // giving a fade-in of the screen.
    val fadeInOut = remember { mutableStateOf(true) }
    val alpha: State<Float> = animateFloatAsState(
        targetValue = if (fadeInOut.value) 1f else 0f, animationSpec = tween(durationMillis = 160)
    )
    LaunchedEffect(Unit) { fadeInOut.value = false }

    // remember has no keys here, so the toolbar keeps the onCancel lambda from the first
    // composition even if later calls pass a different one.
    val toolbarConfig = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back(onCancel),
            endItem = ToolbarItemConfig.help,
        )
    }

    // These hold pixel and dp sizes measured during layout. Writing them triggers recomposition,
    // so the spacer and the dismiss layer follow the latest measurements.
    var boxMaxHeight by remember { mutableFloatStateOf(0f) }
    var bottomSpacer by remember { mutableFloatStateOf(0f) }
    var titleBlockHeight by remember { mutableStateOf(0.dp) }
    var captionBlockHeight by remember { mutableStateOf(0.dp) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.backgroundMain)
            .statusBarsPadding()
            .let { if (showNavigationBarPadding) it.navigationBarsPadding() else it }
    ) {
        boxMaxHeight = maxHeight.toPx()
        // The first subtracted term is the part of the screen outside this box (status bar,
        // navigation bar and the rest), and only the keyboard height beyond that part needs a
        // spacer. For example, with a screen of 2000, a nav bar of 100 and a box of 1900, 200 lies
        // outside the box; a keyboard of 800 gives a spacer of 600, and a closed keyboard gives
        // max(-200, 0) = 0.
        bottomSpacer = max(imeHeight - (screenHeight + UI.navBarHeight.toPx() - boxMaxHeight), 0f)

        Column(modifier = Modifier.fillMaxWidth()) {

            ToolbarView(toolbarConfig)

            val SPACER_SIZE = 5.dp

            Spacer(modifier = Modifier.height(SPACER_SIZE))

            Box(modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(state.contentScrollState)
            ) {
                // 키보드에 가려지는 영역을 방지하고 조절하기 위해서 부모 컴포즈에 스크롤 적용 필요하다.
                // 부모레이아웃이 스크롤이 되지 않을경우 자식 레이아웃 높이를 알아내기 어려움 (무한으로 커지며 측정되기 때문)
                // 부모 컴포즈가 100% 스크롤을 적용해야하며, 자식컴포즈가 height, weight컨트롤로 높이를 결정해야한다.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This column also contains the SendTextView, so its measured height covers
                    // the title, description, media and caption field together.
                    Column(
                        modifier = Modifier.onSizeChanged {
                            titleBlockHeight = it.height.toDp()
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        UI.TextView(
                            text = getLocalized("SpaceAddPostScreenTitle"),
                            style = AppTextStyle.h6,
                            color = AppColor.accent2,
                            align = TextAlign.Center,
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        UI.TextView(
                            text = getLocalized("SpaceAddPostScreenDescription"),
                            style = AppTextStyle.body2,
                            color = AppColor.midtone1,
                            align = TextAlign.Center,
                            modifier = Modifier.padding(start = 40.dp, end = 40.dp),
                        )

                        Spacer(modifier = Modifier.height(20.dp))

                        // If the bitmap or uri that matches the content type is null, no media is
                        // drawn and the caption field moves up directly under the description.
                        when (contentType) {
                            AddCaptionViewContentType.Image -> {
                                bitmap?.let {
                                    Image(
                                        painter = BitmapPainter(bitmap.asImageBitmap()),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(1f)
                                    )
                                }
                            }

                            AddCaptionViewContentType.Video -> {
                                uri?.let {
                                    val isPlaying = constantStateOf(true)
                                    // The listener is captured before the click lambda, so the tap
                                    // handler calls the listener that was current when this part
                                    // was composed.
                                    val listener = state.listener
                                    ExoPlayerNativeView(
                                        uri = uri,
                                        isPlaying = isPlaying,
                                        repeatMode = 1,
                                        isMuted = true,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(1f)
                                            .clip(RectangleShape)
                                            .noRippleClickable {
                                                listener.onVideoClick()
                                            }
                                    )
                                }
                            }
                        }

                        // The text is read from the state and edits go back through
                        // captionTextChanged, so the field shows whatever the state holds rather
                        // than keeping its own copy.
                        val captionText = state.captionText
                        val sendTextController = state.sendTextViewController
                        SendTextView(
                            modifier = Modifier.onSizeChanged {
                                captionBlockHeight = it.height.toDp()
                            },
                            text = captionText,
                            placeHolder = getLocalized("SpaceCaptionPlaceholder"),
                            onTextChange = state::captionTextChanged,
                            onButtonSendClick = state.listener::onBtnSend,
                            controller = sendTextController,
                        )
                    }

                    // This empty box lengthens the scroll range by the keyboard overlap. That lets
                    // the content scroll far enough for the caption field to clear the keyboard.
                    Box(modifier = Modifier.height(bottomSpacer.toDp()))
                }

                // 코멘트 영역을 제외하고 터치시 키보드 숨김
                if(imeHeight > 0f) {

                    // Subtracting the caption height from the block height leaves the height of
                    // everything above the caption field. For example, a 700 dp block with an 80
                    // dp caption gives a 620 dp layer starting at the top. The layer covers only
                    // the content above the caption field, so taps on the field itself still reach
                    // it.
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .height(titleBlockHeight - captionBlockHeight )
                        .background(AppColor.background3.copy(alpha = 0.5f))
                        .noRippleClickable {
                            val controller = state.sendTextViewController
                            // clearFocus is nullable, so the tap does nothing until the
                            // SendTextView has provided a handler to the controller.
                            controller.clearFocus?.invoke()
                        }
                    )

                }

            }

        }

    }

    // overlay
    Box(
        modifier = Modifier
            .alpha(alpha.value)
            .fillMaxSize()
            .background(AppTheme.colors.addSpaceCaptionOverlay)
    )

    // Spinner
    SpinnerView(state.loadingState.value)

    // This reads the dialog box visibility from the state's dialog service, so the screen
    // recomposes when a dialog opens or closes.
    val isDialogBoxVisible = state.dialogBoxSvc.uiState.visible.value
    // Back goes to onCancel only while no dialog box is visible. While a dialog is showing this
    // handler is disabled, and the back press is left to other handlers.
    BackHandler(isDialogBoxVisible.not()) {
        onCancel()
    }
}
