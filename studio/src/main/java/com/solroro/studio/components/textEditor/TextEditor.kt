/*
 * A full-screen Compose text editor in which the user types into one text field and styles it with
 * alignment, line-height and font controls, then confirms to get a Bitmap from uiState.onDone()
 * plus a TextItemConfiguration holding the chosen settings. TextEditor creates one TextEditorState
 * and passes it down to the controls panel, the font carousel and the text field. Every control
 * calls back into that state, and every view reads from it, so all of them stay in step. Startup
 * has a fixed order: onStart focuses the field and, 350 ms later, shows the controls and scrolls
 * the carousel to the current font. onStart is reached either when the tip screen's button is
 * pressed or, if no tip is shown, when the first LaunchedEffect completes. The keyboard height is
 * tracked in composable state and is used to size the text area and a shrinking spacer.
 */
package com.solroro.studio.components.textEditor

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.services.SavedArtworkConfiguration
import com.solroro.studio.services.TextImagesDataSvc
import com.solroro.studio.services.TextImagesDataSvc.TextItemConfiguration
import com.solroro.studio.services.UISvc
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.toSp
import com.solroro.studio.utils.compose.animateScrollAndCentralizeItem
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toPx
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

@Composable
fun TextEditor(
    configuration: SavedArtworkConfiguration? = null,
    onDone: (Bitmap, TextImagesDataSvc.TextItemConfiguration) -> Unit,
    onCancel: () -> Unit
) {
    // Height of the bottom controls panel. The same amount is subtracted from the text area
    // height, so the text area ends where the panel begins.
    val headerHeight = 139.dp
    // Stays false until onStart's delayed callback sets it. TextEditorControls passes it to both
    // AnimatedVisibility blocks, so the panel animates in only after startup.
    val showControlls = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Because of the as? cast, a configuration that is not a TextItemConfiguration reaches the
    // state as null. The state is remembered without keys, so passing a different configuration
    // later does not rebuild it.
    val uiState = remember { TextEditorState(context, scope, configuration as? TextItemConfiguration) }
    val textFieldFocusRequester = remember { FocusRequester() }

    // Remembered once so both start paths call the same lambda. It keeps the configuration
    // captured at first composition.
    val onStart = remember {
        {
            textFieldFocusRequester.requestFocus()

            // For a new item, the starting text is run through the change handler once, so the
            // handler's effects apply to it just as they would after an edit.
            if (configuration == null) uiState.onTextChange(uiState.text.value)

            Handler(Looper.getMainLooper()).postDelayed({
                showControlls.value = true

                uiState.fontsListState.animateScrollAndCentralizeItem(uiState.fontIdx.intValue, scope, false)
            }, 350)
        }
    }

    // Starts at -1 so that the first reported inset, even 0, counts as a new maximum. imePercent
    // of 1 means the keyboard is fully shown relative to that maximum.
    val imeHeight = remember { mutableStateOf(-1f) }
    val imePercent = remember { mutableStateOf(1f) }

    // Remembers the largest keyboard height seen and how much of it is currently visible
    WindowInsets.ime.asPaddingValues().calculateBottomPadding().toPx().apply {
        // Keyed on the inset, so it reruns on each change. A larger value only raises the maximum;
        // a smaller or equal one updates the fraction. Example: the inset goes 0, 800, then 400,
        // then 0 px, so the maximum becomes 800 and the fraction goes to 0.5 and then 0.
        LaunchedEffect(this) {
            if (imeHeight.value < this@apply)
                imeHeight.value = this@apply
            else
                imePercent.value = this@apply / imeHeight.value
        }
    }

    // Uses the largest keyboard height rather than the current one, so the text area keeps its
    // height while the keyboard animates. The keyboard pixels are subtracted from
    // UI.fullScreenHeight and the result is converted to dp. Then the panel, toolbarHeight and
    // UI.statusBarHeight are taken off.
    uiState.textViewHeight = (UI.fullScreenHeight - imeHeight.value).toDp() - headerHeight - toolbarHeight - UI.statusBarHeight

    // The effect body is empty, so its job completes right after the first composition and the
    // completion callback runs onStart. When the tip is showing, onStart is skipped here and is
    // left to the tip's button.
    LaunchedEffect(Unit) {
        coroutineContext.job.invokeOnCompletion {
            if (uiState.showTipScreen.not()) onStart()
        }
    }

    // The empty click handlers on this Box and on the Column claim taps on the editor's surface
    // without doing anything with them.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(AppColor.backgroundMain)
        .noRippleClickable { }
    ) {
        Image(
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
            painter = painterResource(R.drawable.app_background_b),
            contentDescription = null
        )

        // The insets are applied in this order, so the toolbar and text area sit below the status
        // bar and above both the keyboard and the navigation bar.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .imePadding()
                .statusBarsPadding()
                .onGloballyPositioned {
                    // The column's width in pixels minus textPadding on each side, which is the
                    // width the text field gets inside the padded Box below. Example: a 1080 px
                    // column with padding worth 40 px per side gives 1000 px.
                    uiState.availableWidth = (it.boundsInParent().right - it.boundsInParent().left) - (2 * UISvc.dpToPx(uiState.textPadding))
                }
                .noRippleClickable { }
        ) {
            ToolbarView(
                ToolbarConfig(
                    style = ToolbarConfig.Style.Light,
                    startItem = ToolbarItemConfig.back(onCancel),
                    endItem = ToolbarItemConfig.NoRippleButton(
                        ToolbarItemConfig.Content.Text(
                            "TextEditorDone".getLocalized(),
                            AppTextStyle.subtitle3,
                            Modifier.width(75.dp)
                        ),
                        {
                            // Kotlin evaluates arguments left to right, so the bitmap is made
                            // before the configuration is read from state. The configuration's
                            // fields are the ones the constructor's cast accepts back when the
                            // editor is reopened with them.
                            onDone(uiState.onDone(), TextItemConfiguration(
                                text = uiState.text.value,
                                alignmentIndex = uiState.alignIdx.intValue,
                                lineHeightIndex = uiState.lineHeightIdx,
                                fontResourceId = uiState.currFontResource,
                                textSize = uiState.fontSize.value.value
                            ))
                        }
                    )
                )
            )

            // A spacer that grows as the keyboard hides: 66 dp times (1 - imePercent). With the
            // keyboard fully shown it is 0 dp, half hidden it is 33 dp, and fully hidden it is 66
            // dp.
            Box(modifier = Modifier
                .width(100.dp)
                .height(66.dp * (1 - imePercent.value))
            )

            Box(
                modifier = Modifier
                    .height(uiState.textViewHeight)
                    .fillMaxWidth()
                    .padding(horizontal = uiState.textPadding),
                contentAlignment = Alignment.Center
            ) {
                // Font, size, alignment and line height are all read from state, so a control
                // change restyles the field on recomposition. Line height is the font size times
                // currLineHeight; for example, 30 sp times 1.2 gives 36 sp.
                BasicTextField(
                    value = uiState.text.value,
                    onValueChange = uiState::onTextChange,
                    textStyle = TextStyle(
                        color = AppTheme.colors.textEditorTextColor,
                        fontFamily = uiState.currFont,
                        fontSize = uiState.fontSize.value.value.toSp(),
                        textAlign = uiState.currTextAlign,
                        lineHeight = uiState.fontSize.value.value.toSp() * uiState.currLineHeight,
                        platformStyle = PlatformTextStyle(includeFontPadding = true)
                    ),
                    cursorBrush = SolidColor(Color.White),
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .focusRequester(textFieldFocusRequester),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrectEnabled = false
                    ),
                )
            }
        }

        // Drawn over the column at the bottom, lifted above the keyboard and navigation bar. Its
        // fixed height is the headerHeight already subtracted from the text area.
        TextEditorControls(uiState, showControlls.value, Modifier
            .imePadding()
            .navigationBarsPadding()
            .align(Alignment.BottomCenter)
            .height(headerHeight)
        )
    }

    // System back does the same thing as the toolbar's back button.
    BackHandler(onBack = onCancel)

    // Drawn last so it covers the editor. Its button first closes the tip through the state and
    // then starts the editor.
    if (uiState.showTipScreen) {
        TextEditorTip(
            onButtonClick = {
                uiState.onTipClosed()
                onStart()
            },
            onBackPress = onCancel
        )
    }
}

/**
 * Bottom panel: after a 25 dp gap, the alignment and line-height buttons fade in, and the font
 * carousel slides up while fading in. Both use the same visible flag and 330 ms timing.
 */
@Composable
fun TextEditorControls(
    uiState: TextEditorState,
    visible: Boolean,
    modifier: Modifier
) {
    Box(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            with(UI) { Spacer(25.dp) }

            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enter = fadeIn(animationSpec = tween(330))
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // alignIdx must stay within 0..2, the indices of this three-icon array, which
                    // are left, centre and right in that order.
                    TextEditorImageStateButton(
                        drawableResArray = arrayOf(
                            R.drawable.text_editor_btn_align_left,
                            R.drawable.text_editor_btn_align_center,
                            R.drawable.text_editor_btn_align_right
                        ),
                        iconNumber = uiState.alignIdx.value,
                        onClick = uiState::onAlignClick
                    )
                    TextEditorImageButton(
                        R.drawable.text_editor_btn_line_height,
                        uiState::onLineHeightClick
                    )
                }
            }

            AnimatedVisibility(
                visible = visible,
                enter = slideInVertically(tween(330, easing = CubicBezierEasing(0.1f, 0.2f, 0.4f, 1f))) {
                    // The slide starts one full carousel height below its final position.
                    it
                }.plus(fadeIn(animationSpec = tween(330)))
            ) {
                FontsCarousel(uiState, Modifier)
            }
        }
    }
}

/**
 * Arrow buttons on both sides of a LazyRow that takes the remaining width through weight(1f). The
 * row uses the state's fontsListState, which lets the state scroll it, as onStart does.
 */
@Composable
fun FontsCarousel(uiState: TextEditorState, modifier: Modifier) {
    Row(
        modifier = modifier.height(74.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        CarouselArrowButton(
            isLeft = true,
            iconRes = R.drawable.text_editor_btn_prev_font,
            onClick = uiState::onPrevFontBtnClick,
            onPress = uiState::onPrevFontBtnPress,
            onRelease = uiState::onPrevFontBtnRelease
        )

        LazyRow(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f),
            state = uiState.fontsListState,
            contentPadding = PaddingValues(horizontal = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Indices here are the same indices the state uses for fontIdx and onFontClick.
            val fonts = TextEditorFonts.fonts
            // A font is drawn as selected only when its index equals fontIdx, so at most one is
            // highlighted.
            itemsIndexed(fonts) { index, font ->
                FontButton(index == uiState.fontIdx.intValue, font) { uiState.onFontClick(index) }
            }
        }

        CarouselArrowButton(
            isLeft = false,
            iconRes = R.drawable.text_editor_btn_next_font,
            onClick = uiState::onNextFontBtnClick,
            onPress = uiState::onNextFontBtnPress,
            onRelease = uiState::onNextFontBtnRelease
        )
    }
}

/**
 * Two pointerInput handlers on one Box: one turns taps into onClick, the other reports press and
 * release. Both are keyed on Unit, so they keep the callbacks from the first composition even if
 * new ones are passed later.
 */
@Composable
fun CarouselArrowButton(
    isLeft: Boolean,
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    onPress: () -> Unit,
    onRelease: () -> Unit
) {
    // The icon sits against the edge that faces the list: the left button aligns it to its end,
    // the right button to its start.
    val buttonAlignment = if (isLeft) Alignment.CenterEnd else Alignment.CenterStart

    Box(modifier = Modifier
        .width(46.dp)
        .height(74.dp)
        .pointerInput(Unit) {
            detectTapGestures(onTap = { onClick() })
        }
        .pointerInput(Unit) {
            // onPress and onRelease always come in pairs: the release runs after the finger
            // lifts or the gesture is cancelled, and runs whether or not a tap was recognised.
            awaitEachGesture {
                awaitFirstDown()
                onPress()
                waitForUpOrCancellation()
                onRelease()
            }
        }
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.align(buttonAlignment)
        )
    }
}

/**
 * enabled here means selected, and it picks which of the font's two drawables is shown.
 */
@Composable
fun FontButton(enabled: Boolean, font: TextEditorState.FontModel, onClick: () -> Unit) {

    Box(
        modifier = Modifier
            .size(46.dp)
            .noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(if (enabled) font.enabledBtnResId else font.disabledBtnResId),
            contentDescription = null
        )
    }
}

/**
 * Runs onClick at once, then shrinks the icon to 0.75 and back, 100 ms each way, for a 200 ms
 * press effect.
 */
@Composable
fun TextEditorImageButton(@DrawableRes src: Int, onClick: () -> Unit) {
    val buttonSwitchAnimationDuration = remember { 100 }
    val coroutineScope = rememberCoroutineScope()
    val imageScale = remember { Animatable(1f) }

    Box(
        modifier = Modifier
            .size(44.dp)
            .noRippleClickable {
                onClick()
                coroutineScope.launch {
                    imageScale.animateTo(0.75f, tween(buttonSwitchAnimationDuration))
                    imageScale.animateTo(1f, tween(buttonSwitchAnimationDuration))
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(src),
            contentDescription = null,
            modifier = Modifier.scale(imageScale.value)
        )
    }
}

/**
 * Shows drawableResArray[iconNumber]. The shown drawable is kept in its own state, so an index
 * change swaps the icon while it is shrunk instead of right away.
 */
@Composable
fun TextEditorImageStateButton(
    drawableResArray: Array<Int>,
    iconNumber: Int,
    onClick: () -> Unit
) {
    val buttonSwitchAnimationDuration = remember { 100 }
    val imageScale = remember { Animatable(1f) }
    val currentDrawableRes = remember { mutableStateOf(drawableResArray[iconNumber]) }

    // Also runs on first composition, so the icon pulses with the same image when the controls
    // first appear. If the index changes mid-animation, the effect restarts with the new key, so
    // the latest index wins.
    LaunchedEffect(iconNumber) {
        imageScale.animateTo(0.75f, tween(buttonSwitchAnimationDuration))
        currentDrawableRes.value = drawableResArray[iconNumber]
        imageScale.animateTo(1f, tween(buttonSwitchAnimationDuration))
    }

    Box(
        modifier = Modifier
            .size(44.dp)
            .noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(currentDrawableRes.value),
            contentDescription = null,
            modifier = Modifier.scale(imageScale.value)
        )
    }
}

/**
 * A full-width text button 44 dp high, using the theme's bold typography, that calls onClick
 * without a ripple.
 */
@Composable
fun TextEditorTextButton(modifier: Modifier, text: String, color: Color, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = modifier
            .height(44.dp)
            .fillMaxWidth()
            .noRippleClickable {
                onClick()
            },
        color = color,
        textAlign = TextAlign.Center,
        style = AppTheme.typography.openSansBold_19.composeStyle
    )
}
