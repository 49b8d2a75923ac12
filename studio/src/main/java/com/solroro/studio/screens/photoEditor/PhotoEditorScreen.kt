/*
 * Builds the photo editing screen: a square preview of the filtered image, five sliders for the
 * filter parameters, a background toggle, a share button and a Done button. PhotoEditorViewModel
 * owns the work: the screen calls init when the image or saved configuration changes, reads the
 * bitmaps and flags from its uiState, and sends slider, button and skip events back to it. The
 * preview draws the colour layer, then multiplies the outline layer over it, and shows a white
 * placeholder until each layer exists. When the screen leaves composition it calls the view
 * model's onDestroy and recycles the placeholder bitmap.
 */
package com.solroro.studio.screens.photoEditor

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.window.layout.WindowMetrics
import androidx.window.layout.WindowMetricsCalculator
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.SeekBar
import com.solroro.studio.components.SeekBarOrientation
import com.solroro.studio.components.pinchToZoomImage.PinchToZoomView
import com.solroro.studio.components.pinchToZoomImage.pinchToZoomOverlayView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.services.SavedArtworkConfiguration
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.filter.FDOGParams
import kotlin.math.roundToInt

@Composable
fun PhotoEditorScreen(
    imageUrl: Uri,
    configuration: SavedArtworkConfiguration? = null,
    onDone: (Bitmap?, Bitmap?, List<PhotoEditorLayer>, FDOGParams) -> Unit,
    onCancel: () -> Unit,
    hideSkipButton: Boolean
) {
    val context = LocalContext.current
    val assetManager = context.assets

    // A new factory is built on each recomposition, but viewModel() returns the instance already
    // held in the ViewModelStore, so the factory and its asset manager only matter when that
    // instance is first created.
    val viewModelFactory = PhotoEditorViewModelFactory(assetManager)
    val photoEditorViewModel: PhotoEditorViewModel = viewModel(factory = viewModelFactory)

    var canvasWidth by remember { mutableIntStateOf(0) }
    // Starts at 1f rather than 0 so the zoom scale below never divides by zero, even when no
    // activity is found.
    var screenWidth by remember { mutableFloatStateOf(1f) }

    val activity = context.findActivity()
    // Reads the current window width in pixels on every recomposition; if the context has no
    // activity, screenWidth keeps its previous value.
    activity?.run {
        WindowMetricsCalculator.getOrCreate().let {
            val metrics: WindowMetrics = it.computeCurrentWindowMetrics(this)
            screenWidth = metrics.bounds.width().toFloat()
        }
    }

    // Reassigned on every recomposition so the view model always holds the latest callback passed
    // by the caller.
    photoEditorViewModel.onDone = onDone

    val uiState = photoEditorViewModel.uiState

    // Keyed on both arguments, so init runs again whenever the image or the saved configuration
    // changes, and not on ordinary recompositions.
    LaunchedEffect(imageUrl, configuration) {
        photoEditorViewModel.init(imageUrl, configuration)
    }

    // Plain white placeholder drawn while the filtered layers are not ready yet
    val blankBitmap = remember {
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.WHITE)
        }
    }

    // Remembered without keys, so onCancel and hideSkipButton are read only on the first
    // composition; later changes to them do not rebuild the toolbar.
    val toolbarConfig = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItems = listOf(
                ToolbarItemConfig.back(action = onCancel)
            ),
            endItems = if (hideSkipButton) listOf() else listOf(
                ToolbarItemConfig.NoRippleButton(
                    content = ToolbarItemConfig.Content.View {
                        photoEditorSkipButton()
                    },
                    action = photoEditorViewModel::onSkip
                )
            ),
            title = ToolbarConfig.Title.Text("PhotoEditorTitle".getLocalized())
        )
    }

    val strokeSize = 2.dp.toPx()
    val cornerRadius = 10.dp.toPx()
    val shape = RoundedCornerShape(10.dp)

    // The scale is the preview width divided by the window width, both in pixels. For example, a
    // 1060 px preview in a 1080 px window gives about 0.98. Before onSizeChanged reports a size,
    // canvasWidth is 0, so the scale is 0.
    val pinchToZoomViewController = pinchToZoomOverlayView(
        topOffset = 0f,
        modifier = Modifier.zIndex(100f),
        shape = shape,
        scale = canvasWidth / screenWidth
    )

    BaseScreen(
        config = toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        isLoading = uiState.showSpinner.value
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = toolbarHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Box(
                modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // onSizeChanged stores the measured pixel width of the square preview, and that
                // width feeds the zoom overlay scale above.
                PinchToZoomView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .onSizeChanged { size ->
                            canvasWidth = size.width
                        },
                    controller = pinchToZoomViewController
                ) {
                    // An alpha just below 1 makes the layer render offscreen, so the Multiply
                    // blend below mixes only with this canvas's own pixels and not with whatever
                    // lies behind it.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White)
                            .graphicsLayer(alpha = 0.99f)
                    ) {
                        // This local value shadows the outer canvasWidth state. It is the draw
                        // area size rounded to whole pixels.
                        val canvasWidth = size.width.roundToInt()
                        val canvasHeight = size.height.roundToInt()
                        // dstSize stretches each bitmap to fill the canvas whatever its own size,
                        // so the 100×100 placeholder also covers the whole preview.
                        drawImage(uiState.colorLayerBitmap.value?.asImageBitmap()
                            ?: blankBitmap.asImageBitmap(),
                            dstSize = IntSize(canvasWidth, canvasHeight)
                        )
                        // Multiply leaves the colour layer unchanged wherever the outline is
                        // white, so a white placeholder outline adds nothing and only dark strokes
                        // show.
                        drawImage(uiState.outlineBitmap.value?.asImageBitmap()
                            ?: blankBitmap.asImageBitmap(),
                            dstSize = IntSize(canvasWidth, canvasHeight),
                            blendMode = BlendMode.Multiply
                        )
                    }
                }

                // Shown only when the view model allows it; the icon switches between the on and
                // off drawables according to backgroundEnabled.
                if (uiState.showBgButton.value) Image(
                    painter = painterResource(if (uiState.backgroundEnabled.value) R.drawable.background_btn_on else R.drawable.background_btn),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .noRippleClickable(onClick = photoEditorViewModel::onBackgroundBtnClick)
                        .padding(6.dp)
                )

                Image(
                    painter = painterResource(R.drawable.share_btn_dark),
                    contentDescription = null,
                    modifier = Modifier
                        .noRippleClickable(onClick = photoEditorViewModel::onShareBtnClick)
                        .padding(6.dp)
                        .align(Alignment.BottomStart)
                )
            }

            // weight(1f) gives the slider area all the height left below the square preview, and
            // verticalScroll lets it scroll when that height is too small.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(26.dp))

                // Each row uses 22 dp outer spacers and a 44 dp gap, so the two weighted sliders
                // share the remaining width equally.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Spacer(modifier = Modifier.width(22.dp))
                    SliderWithTitle(
                        filterParamName = FilterParamName.LineWidth,
                        modifier = Modifier.weight(1f),
                        title = "PhotoEditorWidth".getLocalized(),
                        sliderState = photoEditorViewModel.getSliderStateByFilterParam(FilterParamName.LineWidth),
                        onValueChange = photoEditorViewModel::onSliderPositionChange,
                        onPointerUp = photoEditorViewModel::onSliderPointerUp
                    )
                    Spacer(modifier = Modifier.width(44.dp))
                    SliderWithTitle(
                        filterParamName = FilterParamName.Contours,
                        modifier = Modifier.weight(1f),
                        title = "PhotoEditorContours".getLocalized(),
                        sliderState = photoEditorViewModel.getSliderStateByFilterParam(FilterParamName.Contours),
                        onValueChange = photoEditorViewModel::onSliderPositionChange,
                        onPointerUp = photoEditorViewModel::onSliderPointerUp
                    )
                    Spacer(modifier = Modifier.width(22.dp))
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Spacer(modifier = Modifier.width(22.dp))
                    SliderWithTitle(
                        filterParamName = FilterParamName.Blackness,
                        modifier = Modifier.weight(1f),
                        title = "PhotoEditorShadows".getLocalized(),
                        sliderState = photoEditorViewModel.getSliderStateByFilterParam(FilterParamName.Blackness),
                        onValueChange = photoEditorViewModel::onSliderPositionChange,
                        onPointerUp = photoEditorViewModel::onSliderPointerUp
                    )
                    Spacer(modifier = Modifier.width(44.dp))
                    SliderWithTitle(
                        filterParamName = FilterParamName.Details,
                        modifier = Modifier.weight(1f),
                        title = "PhotoEditorDetails".getLocalized(),
                        sliderState = photoEditorViewModel.getSliderStateByFilterParam(FilterParamName.Details),
                        onValueChange = photoEditorViewModel::onSliderPositionChange,
                        onPointerUp = photoEditorViewModel::onSliderPointerUp
                    )
                    Spacer(modifier = Modifier.width(22.dp))
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Spacer(modifier = Modifier.width(22.dp))
                    // This empty weighted spacer takes the left slider's slot, so MidTones lines
                    // up under the right-hand column of the rows above.
                    Spacer(modifier = Modifier.weight(1f))
                    Spacer(modifier = Modifier.width(44.dp))
                    SliderWithTitle(
                        filterParamName = FilterParamName.MidTones,
                        modifier = Modifier.weight(1f),
                        title = "PhotoEditorMidtones".getLocalized(),
                        sliderState = photoEditorViewModel.getSliderStateByFilterParam(FilterParamName.MidTones),
                        onValueChange = photoEditorViewModel::onSliderPositionChange,
                        onPointerUp = photoEditorViewModel::onSliderPointerUp
                    )
                    Spacer(modifier = Modifier.width(22.dp))
                }

                // Matches the 44 + 18 dp used by the overlays below, plus 20 dp, so the last
                // slider can scroll clear of the Done button and its fade.
                Spacer(modifier = Modifier.height(44.dp + 18.dp + 20.dp))
            }
        }

        // A gradient from transparent to the screen background, laid over the bottom edge, so
        // scrolled sliders fade out behind the Done button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp + 18.dp + 2.dp)
                .background(brush = Brush.verticalGradient(listOf(AppColor.backgroundMain.copy(alpha = 0f), AppColor.backgroundMain)))
                .align(Alignment.BottomCenter)
        )

        // Calls the view model's own onDone with no arguments, not the four-argument callback
        // property assigned earlier.
        UI.Button.RoundedOrange(
            modifier = Modifier
                .padding(bottom = 18.dp)
                .width(162.dp)
                .align(Alignment.BottomCenter),
            text = "PhotoEditorDone".getLocalized(),
            action = { photoEditorViewModel.onDone() }
        )
    }

    // Keyed on Unit, so the cleanup runs once, when the screen leaves composition. The isRecycled
    // check keeps the placeholder from being recycled twice.
    DisposableEffect(Unit) {
        onDispose {
            photoEditorViewModel.onDestroy()
            if (!blankBitmap.isRecycled) {
                blankBitmap.recycle()
            }
        }
    }

    // The system back gesture takes the same path as the toolbar back item.
    BackHandler(onBack = onCancel)
}

/**
 * Draws a titled horizontal seek bar whose position lives in a MutableState supplied by the
 * caller, so the view model both drives and observes the value. Each position change is passed on
 * with this slider's filterParamName, which lets one handler serve every slider. onPointerUp runs
 * when a drag finishes, through the seek bar's onValueChangeFinished.
 */
@Composable
fun SliderWithTitle(
    filterParamName: FilterParamName,
    modifier: Modifier = Modifier,
    title: String = "",
    sliderState: MutableState<Float>,
    onValueChange: ((Float, FilterParamName) -> Unit)? = null,
    onPointerUp: () -> Unit
) {
    Box(modifier = modifier) {
        UI.TextView(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            style = AppTextStyle.button6,
            color = AppColor.midtone1
        )
        SeekBar(
            modifier = Modifier.padding(start = 5.dp, top = 5.dp, end = 5.dp),
            position = sliderState,
            inactiveTrackColor = AppColor.midtone3,
            activeTrackColor = AppColor.accent2,
            trackHeight = 10.dp,
            onPositionChange = {
                onValueChange?.invoke(it, filterParamName)
            },
            orientation = SeekBarOrientation.Horizontal,
            thumbSize = 60.dp,
            thumb = {
                Box(modifier = modifier) {
                    // A 26 dp circle centred in the 60 dp thumb area. The shadow clips to the
                    // circle before the background is drawn, so the fill stays round.
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .align(Alignment.Center)
                            .shadow(4.dp, shape = CircleShape, clip = true)
                            .background(AppColor.accent2)
                    )
                }
            },
            onValueChangeFinished = onPointerUp
        )
    }
}
