/*
 * Shared Compose building blocks: two single-line text fields that share one decoration box, a
 * dashed divider, and helpers for system bar heights, screen size and weighted spacers. The
 * TextFieldValue field is fully controlled by the caller. The String field keeps its own
 * TextFieldValue and passes only the text back out. Both fields write a focus-clearing lambda into
 * an optional TextFieldController during composition, so outside code can dismiss focus. Both
 * track focus locally and draw a rounded border only while focused and only when a border color is
 * given.
 */
package com.solroro.studio.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

object UI {
    @Composable
    fun TextField(
        modifier: Modifier = Modifier,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        @DrawableRes leadingIcon: Int? = null,
        @DrawableRes trailingIcon: Int? = null,
        textStyle: TextViewStyle = AppTextStyle.body3,
        textColor: Color = AppColor.midtone1,
        placeholderStyle: TextViewStyle = AppTextStyle.body2,
        placeholderColor: Color = AppColor.midtone2,
        placeholder: String = "",
        borderColor: Color? = null,
        onFocusChange: ((Boolean) -> Unit)? = null,
        controller: TextFieldController? = null,
        onLeadingIconClick: (() -> Unit)? = null,
        onTrailingIconClick: (() -> Unit)? = null,
        keyboardOptions: KeyboardOptions? = null,
        keyboardActions: KeyboardActions? = null,
        cornerRadius: Dp = 22.dp,
        textAlign: TextAlign = TextAlign.Start,
    ) {
        // Local focus flag, updated from onFocusChanged below; it only drives the border, so
        // without a borderColor it has no visible effect.
        var isFocused by remember { mutableStateOf(false) }
        val borderModifier =
            if (borderColor != null && isFocused) {
                Modifier.border(1.dp, borderColor, RoundedCornerShape(cornerRadius))
            } else {
                Modifier
            }

        val localFocusManager = LocalFocusManager.current
        // Reassigned on every composition with the current focus manager. Until the field has
        // composed once, clearFocus stays null.
        controller?.let {
            it.clearFocus = { localFocusManager.clearFocus() }
        }

        // Color and alignment given as parameters override those in the shared style, so one
        // TextViewStyle can serve fields with different colors.
        val finalTextStyle =
            textStyle.composeStyle.copy(
                color = textColor,
                textAlign = textAlign,
            )

        // The fixed 44dp height matches the 44dp square icon slots in DecorationBox. The clip
        // comes before background so the fill is rounded, and the border is chained after it so it
        // draws over the fill.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(AppColor.background1)
                    .then(borderModifier)
                    .onFocusChanged {
                        // The state is updated before the callback, so the border and the caller
                        // see the same focus value.
                        isFocused = it.isFocused
                        onFocusChange?.invoke(isFocused)
                    },
            textStyle = finalTextStyle,
            cursorBrush = SolidColor(AppColor.midtone1),
            keyboardOptions = keyboardOptions ?: KeyboardOptions.Default,
            keyboardActions = keyboardActions ?: KeyboardActions.Default,
            decorationBox = { innerTextField ->
                DecorationBox(
                    innerTextField,
                    text = value.text,
                    startIcon = leadingIcon,
                    endIcon = trailingIcon,
                    onStartClick = onLeadingIconClick,
                    onEndClick = onTrailingIconClick,
                    placeHolderTextStyle = placeholderStyle,
                    placeholderColor = placeholderColor,
                    placeHolderText = placeholder,
                    textAlign = textAlign,
                )
            },
        )
    }

    // String Value TextField
    @Composable
    fun TextField(
        modifier: Modifier = Modifier,
        text: String,
        onValueChange: (String) -> Unit,
        @DrawableRes leadingIcon: Int? = null,
        @DrawableRes trailingIcon: Int? = null,
        textStyle: TextViewStyle = AppTextStyle.body3,
        textColor: Color = AppColor.midtone1,
        placeholderStyle: TextViewStyle = AppTextStyle.body2,
        placeholderColor: Color = AppColor.midtone2,
        placeholder: String = "",
        borderColor: Color? = null,
        onFocusChange: ((Boolean) -> Unit)? = null,
        controller: TextFieldController? = null,
        onLeadingIconClick: (() -> Unit)? = null,
        onTrailingIconClick: (() -> Unit)? = null,
        keyboardOptions: KeyboardOptions? = null,
        keyboardActions: KeyboardActions? = null,
        cornerRadius: Dp = 22.dp,
        textAlign: TextAlign = TextAlign.Start,
        observeIme: Boolean = false,
    ) {
        // Same focus and border handling as the TextFieldValue variant.
        var isFocused by remember { mutableStateOf(false) }
        val borderModifier =
            if (borderColor != null && isFocused) {
                Modifier.border(1.dp, borderColor, RoundedCornerShape(cornerRadius))
            } else {
                Modifier
            }

        val localFocusManager = LocalFocusManager.current
        controller?.let {
            it.clearFocus = { localFocusManager.clearFocus() }
        }

        // Seeded on first composition with the caret at the end ("abc" gives selection 3..3).
        // When the text parameter later differs from it, it is replaced the same way.
        var internalValue by remember { mutableStateOf(TextFieldValue(text, selection = TextRange(text.length))) }
        if (internalValue.text != text) {
            internalValue = TextFieldValue(text, selection = TextRange(text.length))
        }

        // Read on every composition. Any bottom IME inset above zero counts as the keyboard being
        // shown.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // The last keyboard state already handled by the effect below. It starts false, matching a
        // hidden keyboard.
        var imeVisibleState by remember { mutableStateOf(false) }

        val finalTextStyle =
            textStyle.composeStyle.copy(
                color = textColor,
                textAlign = textAlign,
            )

        // Internal state is stored first so selection and composition survive recomposition. Only
        // the plain text is forwarded.
        BasicTextField(
            value = internalValue,
            onValueChange = {
                internalValue = it
                onValueChange(it.text)
            },
            modifier =
                modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(AppColor.background1)
                    .then(borderModifier)
                    .onFocusChanged {
                        isFocused = it.isFocused
                        onFocusChange?.invoke(isFocused)
                    },
            textStyle = finalTextStyle,
            cursorBrush = SolidColor(AppColor.midtone1),
            keyboardOptions = keyboardOptions ?: KeyboardOptions.Default,
            keyboardActions = keyboardActions ?: KeyboardActions.Default,
            decorationBox = { innerTextField ->
                DecorationBox(
                    innerTextField,
                    text = text,
                    startIcon = leadingIcon,
                    endIcon = trailingIcon,
                    onStartClick = onLeadingIconClick,
                    onEndClick = onTrailingIconClick,
                    placeHolderTextStyle = placeholderStyle,
                    placeholderColor = placeholderColor,
                    placeHolderText = placeholder,
                    textAlign = textAlign,
                )
            },
        )

        // The effect is keyed on imeVisible, so it reruns each time the keyboard shows or hides.
        // It exists only when observeIme is set.
        if (observeIme) {
            LaunchedEffect(imeVisible) {
                // This guard skips runs where nothing changed, for example the first composition
                // with the keyboard already hidden (false equals false).
                if (imeVisible != imeVisibleState) {
                    if (!imeVisible) {
                        // 키보드가 닫히면 선택 영역을 텍스트 끝으로 접음
                        internalValue = internalValue.copy(selection = TextRange(internalValue.text.length, internalValue.text.length))
                    }
                    // Recorded in both directions, so the next hide is detected again after a
                    // show.
                    imeVisibleState = imeVisible
                }
            }
        }
    }

    /**
     * Lays a Row of icon slots and placeholder underneath the actual text box. Both are children
     * of one Box, so they overlap, aligned according to textAlign.
     */
    @Composable
    fun DecorationBox(
        innerTextField: @Composable () -> Unit,
        text: String,
        startIcon: Int?,
        endIcon: Int?,
        onStartClick: (() -> Unit)?,
        onEndClick: (() -> Unit)?,
        placeHolderTextStyle: TextViewStyle,
        placeholderColor: Color,
        placeHolderText: String,
        textAlign: TextAlign,
    ) {
        // Only Start, End and Center are mapped. Justify and the other alignments fall back to
        // CenterStart.
        Box(
            contentAlignment =
                when (textAlign) {
                    TextAlign.Start -> Alignment.CenterStart
                    TextAlign.End -> Alignment.CenterEnd
                    TextAlign.Center -> Alignment.Center
                    else -> Alignment.CenterStart
                },
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Without an icon, a 20dp gap stands in for it. This matches the 20dp padding on
                // the text box below, so the placeholder and typed text start at the same x.
                if (startIcon == null) {
                    Spacer(20.dp)
                } else {
                    // The 44dp square matches the field height and the 44dp text padding. A tap
                    // runs onStartClick if one is given, with no ripple.
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .noRippleClickable { onStartClick?.invoke() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(painterResource(startIcon), contentDescription = null)
                    }
                }

                // With centered text, weight spacers on both sides of the placeholder center it.
                // Otherwise only the trailing spacer is used, which pushes the end icon to the far
                // side.
                if (textAlign == TextAlign.Center) Spacer()
                // Shown only when the text is empty and a placeholder string is actually set.
                if (text.isEmpty() && placeHolderText != "") {
                    TextView(
                        placeHolderText,
                        style = placeHolderTextStyle,
                        color = placeholderColor,
                        align = textAlign,
                    )
                }
                Spacer()

                // Mirrors the start slot: either a 20dp gap or a 44dp clickable icon box.
                if (endIcon == null) {
                    Spacer(20.dp)
                } else {
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .noRippleClickable { onEndClick?.invoke() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(painterResource(endIcon), contentDescription = null)
                    }
                }
            }

            // Padding of 44dp or 20dp per side keeps the typed text between the icon slots, lining
            // up with the Row above.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier =
                    Modifier.padding(
                        start = if (startIcon != null) 44.dp else 20.dp,
                        end = if (endIcon != null) 44.dp else 20.dp,
                    ),
            ) {
                innerTextField()
            }
        }
    }

    /**
     * Dashed(Line) Divider
     *
     * @param modifier 외부에서 전달받는 modifier (기본값 Modifier)
     * @param color 라인 색상
     * @param dashLength 끊기는 구간의 길이 (dp)
     * @param gapLength 공백 구간의 길이 (dp)
     */
    @Composable
    fun Divider(
        modifier: Modifier = Modifier,
        color: Color = AppColor.midtone3,
        dashLength: Dp = 4.dp,
        gapLength: Dp = 2.dp,
    ) {
        // Intervals are on/off lengths in pixels, and phase 0 starts the pattern with a dash. The
        // defaults draw 4dp on, then 2dp off, repeating every 6dp.
        val pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(dashLength.toPx(), gapLength.toPx()),
            0f,
        )

        // The canvas is 1dp tall and the line runs along y = 0, its top edge, across the full
        // width.
        Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
            drawLine(
                color = color,
                start = Offset(0f, 0f),
                end = Offset(size.width, 0f),
                pathEffect = pathEffect,
            )
        }
    }


    /**
     * Filled in by a TextField during composition. Callers invoke clearFocus to drop focus from
     * outside the field.
     */
    class TextFieldController {
        var clearFocus: (() -> Unit)? = null
    }

    object Button {
    }

    object Dimensions {
        /**
         * Adds 40dp on both the left and right sides.
         */
        val pageHorizontalPadding = PaddingValues(horizontal = 40.dp)
    }

    /**
     * Top padding of the status bar insets, read in composition so it updates when the insets
     * change.
     */
    val statusBarHeight: Dp
        @Composable get() = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    /**
     * Bottom padding of the navigation bar insets.
     */
    val navBarHeight: Dp
        @Composable get() = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    /**
     * Raw pixels from the display metrics, not Dp.
     */
    val screenWidth: Int
        @Composable get() = LocalContext.current.resources.displayMetrics.widthPixels


    /**
     * In pixels, like screenWidth.
     */
    val screenHeight: Int
        @Composable get() = LocalContext.current.resources.displayMetrics.heightPixels


    /**
     * Adds both bar heights, converted by toIntPx, to the metrics height. For example, if the bars
     * convert to 144 and 72, a height of 2200 gives 2416.
     */
    val fullScreenHeight: Int
        @Composable get() = LocalContext.current.resources.displayMetrics.heightPixels + navBarHeight.toIntPx() + statusBarHeight.toIntPx()

    /**
     * Takes one share of the leftover space. z is passed as fill: when true the spacer must occupy
     * its whole share, when false it may take less.
     */
    @Composable
    fun ColumnScope.Spacer(z : Boolean = true) {
        Spacer(Modifier.weight(1f, z))
    }

    /**
     * A fixed gap rather than a weighted one.
     */
    @Composable
    fun ColumnScope.Spacer(height: Dp) {
        Spacer(Modifier.height(height))
    }

    /**
     * Row form of the weighted spacer. DecorationBox's Spacer() calls resolve here with fill true.
     */
    @Composable
    fun RowScope.Spacer(z : Boolean = true) {
        Spacer(Modifier.weight(1f, z))
    }

    @Composable
    fun RowScope.Spacer(width: Dp) {
        Spacer(Modifier.width(width))
    }

    /**
     * Like Spacer(), but with a caller-chosen weight and the default fill.
     */
    @Composable
    fun RowScope.Spacer(weight: Float) {
        Spacer(Modifier.weight(weight))
    }

    /**
     * The scoped spacers called with the scope as first argument: a gap along the column or row.
     */
    @Composable
    @JvmName("columnSpacer")
    fun Spacer(scope: ColumnScope, height: Dp) {
        with(scope) { Spacer(height) }
    }

    @Composable
    @JvmName("rowSpacer")
    fun Spacer(scope: RowScope, width: Dp) {
        with(scope) { Spacer(width) }
    }

    /**
     * Outside a known scope: a square gap, so it spaces along whichever axis its parent lays out.
     */
    @Composable
    fun Spacer(size: Dp) {
        Spacer(Modifier.size(size))
    }
}
