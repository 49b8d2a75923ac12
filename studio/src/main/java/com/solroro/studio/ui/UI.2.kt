package com.solroro.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx

object UI {

    /**
     * Variant driven by TextFieldValue, so the caller controls selection and composition as well
     * as text.
     */
    @Composable
    fun TextField(
        modifier: Modifier = Modifier,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        leadingIcon: Int? = null,
        trailingIcon: Int? = null,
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
        textAlign: TextAlign = TextAlign.Start
    ) {
        var isFocused by remember { mutableStateOf(false) }
        // The border appears only while focused and only when a border color is given; otherwise
        // an empty Modifier keeps the chain unchanged.
        val border = if (borderColor != null && isFocused) {
            Modifier.border(1.dp, borderColor, RoundedCornerShape(cornerRadius))
        } else {
            Modifier
        }
        val focusManager = LocalFocusManager.current
        // The controller's callback is reassigned on every recomposition so it always uses the
        // current focus manager; with no controller nothing is set.
        controller?.clearFocus = { focusManager.clearFocus() }
        // The field is fixed at 44dp high, matching the 44dp icon boxes in the decoration.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(cornerRadius))
                .background(AppColor.background1)
                .then(border)
                .onFocusChanged {
                    // Local focus state is updated before the callback, so the border and the
                    // listener see the same value.
                    isFocused = it.isFocused
                    onFocusChange?.invoke(isFocused)
                },
            textStyle = textStyle.composeStyle.copy(
                color = textColor,
                textAlign = textAlign
            ),
            keyboardOptions = keyboardOptions ?: KeyboardOptions.Default,
            keyboardActions = keyboardActions ?: KeyboardActions.Default,
            cursorBrush = SolidColor(AppColor.midtone1),
            decorationBox = { innerTextField ->
                DecorationBox(
                    innerTextField,
                    value.text,
                    leadingIcon,
                    trailingIcon,
                    onLeadingIconClick,
                    onTrailingIconClick,
                    placeholderStyle,
                    placeholderColor,
                    placeholder,
                    textAlign
                )
            }
        )
    }

    /**
     * Variant driven by a plain String; it otherwise behaves the same as the TextFieldValue
     * overload, so changes belong in both.
     */
    @Composable
    fun TextField(
        modifier: Modifier = Modifier,
        text: String,
        onValueChange: (String) -> Unit,
        leadingIcon: Int? = null,
        trailingIcon: Int? = null,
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
        textAlign: TextAlign = TextAlign.Start
    ) {
        var isFocused by remember { mutableStateOf(false) }
        val border = if (borderColor != null && isFocused) {
            Modifier.border(1.dp, borderColor, RoundedCornerShape(cornerRadius))
        } else {
            Modifier
        }
        val focusManager = LocalFocusManager.current
        controller?.clearFocus = { focusManager.clearFocus() }
        BasicTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(cornerRadius))
                .background(AppColor.background1)
                .then(border)
                .onFocusChanged {
                    isFocused = it.isFocused
                    onFocusChange?.invoke(isFocused)
                },
            textStyle = textStyle.composeStyle.copy(
                color = textColor,
                textAlign = textAlign
            ),
            keyboardOptions = keyboardOptions ?: KeyboardOptions.Default,
            keyboardActions = keyboardActions ?: KeyboardActions.Default,
            cursorBrush = SolidColor(AppColor.midtone1),
            decorationBox = { innerTextField ->
                DecorationBox(
                    innerTextField,
                    text,
                    leadingIcon,
                    trailingIcon,
                    onLeadingIconClick,
                    onTrailingIconClick,
                    placeholderStyle,
                    placeholderColor,
                    placeholder,
                    textAlign
                )
            }
        )
    }

    /**
     * Holder through which callers can clear focus from outside; clearFocus stays null until a
     * TextField using this controller has composed.
     */
    class TextFieldController {
        var clearFocus: (()-> Unit)? = null
    }

    /**
     * Lays out optional leading and trailing 44dp icon buttons, the placeholder, and the inner
     * text field; a null icon is replaced by a 20dp spacer.
     */
    @Composable
    fun DecorationBox(
        innerTextField: @Composable () -> Unit,
        text: String,
        leadingIcon: Int?,
        trailingIcon: Int?,
        onLeadingIconClick: (() -> Unit)?,
        onTrailingIconClick: (() -> Unit)?,
        placeholderStyle: TextViewStyle,
        placeholderColor: Color,
        placeholder: String,
        textAlign: TextAlign
    ) {
        // Only Start, End and Center map to their own alignment; every other TextAlign falls back
        // to CenterStart.
        Box(contentAlignment = when(textAlign){
            TextAlign.Start -> Alignment.CenterStart
            TextAlign.End -> Alignment.CenterEnd
            TextAlign.Center -> Alignment.Center
            else -> Alignment.CenterStart
        }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if(leadingIcon == null) Spacer(width = 20.dp)
                else Box(
                    modifier = Modifier
                        .size(44.dp)
                        .noRippleClickable { onLeadingIconClick?.invoke() },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon id is passed as a drawable resource id; clicks go through
                    // noRippleClickable, and a null click handler makes the tap do nothing.
                    Image(painter = painterResource(id = leadingIcon), contentDescription = null)
                }
                // For centered text a weighted spacer on each side of the placeholder keeps it
                // centered between the icon slots.
                if(textAlign == TextAlign.Center) Spacer()
                // The placeholder shows only while the field is empty and a non-empty placeholder
                // was given; it is drawn under the inner text field, which is laid over it in the
                // same Box.
                if (text.isEmpty() && placeholder != "") TextView(
                    placeholder,
                    style = placeholderStyle,
                    color = placeholderColor
                , textAlign = textAlign)
                // This weighted spacer pushes the trailing icon to the far end even when no
                // placeholder is drawn.
                Spacer()
                if(trailingIcon == null) Spacer(width = 20.dp)
                else Box(
                    modifier = Modifier
                        .size(44.dp)
                        .noRippleClickable { onTrailingIconClick?.invoke() },
                    contentAlignment = Alignment.Center
                ) {
                    Image(painter = painterResource(id = trailingIcon), contentDescription = null)
                }
            }

            // The text box is padded by the same widths the icon slots take (44dp box or 20dp
            // spacer), so typed text lines up with the placeholder; change both together.
            Box(modifier = Modifier.padding(
                start = if(leadingIcon != null) 44.dp else 20.dp,
                end = if(trailingIcon != null) 44.dp else 20.dp
            ),contentAlignment = Alignment.TopStart) {
                innerTextField()
            }

        }
    }


    /**
     * Draws a 1dp-high dashed horizontal line across the full width; for example the defaults give
     * 4dp dashes separated by 2dp gaps.
     */
    @Composable
    fun Divider(
        modifier: Modifier = Modifier,
        color: Color = AppColor.midtone3,
        dashLength: Dp = 4.dp,
        dashGap: Dp = 2.dp
    ) {
        // 점선 설정값
        val dashPathEffect = PathEffect.dashPathEffect(
            intervals = floatArrayOf(dashLength.toPx(), dashGap.toPx()),
        )

        // 기본 Modifier 조합
        val finalModifier = modifier
            .fillMaxWidth()
            .height(1.dp)

        Canvas(modifier = finalModifier) {
            // The line is drawn at y = 0, on the top edge of the 1dp canvas.
            drawLine(
                color = color,
                start = Offset(0f, 0f),
                end = Offset(size.width, 0f),
                pathEffect = dashPathEffect
            )
        }
    }

    object Button

    object Dimensions {
        val pageHorizontalPadding = PaddingValues(horizontal = 40.dp)
    }

    @Composable
    fun ColumnScope.Spacer(height: Dp) {
        Spacer(modifier = Modifier.height(height))
    }

    /**
     * Takes the remaining space with weight 1; with fill = false the child may be smaller than its
     * share.
     */
    @Composable
    fun ColumnScope.Spacer(fill: Boolean = true) {
        Spacer(modifier = Modifier.weight(1f, fill = fill))
    }

    @Composable
    fun RowScope.Spacer(width: Dp) {
        Spacer(modifier = Modifier.width(width))
    }

    @Composable
    fun RowScope.Spacer(fill: Boolean = true) {
        Spacer(modifier = Modifier.weight(1f, fill = fill))
    }

    /**
     * Weighted spacer for splitting leftover row space in proportion to other weighted children.
     */
    @Composable
    fun RowScope.Spacer(weight: Float) {
        Spacer(modifier = Modifier.weight(weight))
    }

    /**
     * Given in Dp, taken from the status bar insets' top padding.
     */
    val statusBarHeight @Composable get() = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBarHeight @Composable get() = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    /**
     * Given in raw pixels from the display metrics, unlike the Dp inset heights above.
     */
    val screenWidth @Composable get() = LocalContext.current.resources.displayMetrics.widthPixels
    val screenHeight @Composable get() = LocalContext.current.resources.displayMetrics.heightPixels
    /**
     * Adds the navigation and status bar heights, converted to pixels, to the display height, in
     * pixels.
     */
    val fullScreenHeight @Composable get() = LocalContext.current.resources.displayMetrics.heightPixels + navBarHeight.toIntPx() + statusBarHeight.toIntPx()
}
