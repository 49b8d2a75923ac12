/*
 * Draws a fixed number of character slots, each showing the matching character of value or a dot
 * in emptyColor. An invisible BasicTextField covers the slots and takes the keyboard input. It
 * filters and trims that input, then passes it up through onValueChange. The caller owns value,
 * and the hidden field keeps only its selection state locally. The field asks for focus when it
 * first appears and uses EmptyTextToolbar as its text toolbar.
 */
package com.solroro.studio.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.TextViewStyle
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.EmptyTextToolbar

/**
 * The slot gap uses this in dp and the hidden field's letter spacing uses it in sp, so the hidden
 * glyphs sit roughly under the visible slots.
 */
private const val LetterSpacing = 9

@Composable
fun ConstantLengthTextField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    length: Int,
    textColor: Color,
    emptyColor: Color,
    textStyle: TextViewStyle,
    singleChar: Boolean,
    numericOnly: Boolean = true
) {
    Box(modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(LetterSpacing.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One slot per position, so characters of value past length are never shown.
            for (index in 0 until length) {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // 크기 고정 용도
                    repeat(10) {
                        // The ten transparent digits are stacked in the centred Box, so each slot
                        // is as large as the biggest digit and keeps its width when its digit
                        // changes.
                        UI.TextView(
                            text = it.toString(),
                            style = textStyle,
                            color = Color.Transparent
                        )
                    }

                    if (index < value.length) {
                        UI.TextView(
                            text = value[index].toString(),
                            style = textStyle,
                            color = textColor
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .background(emptyColor, CircleShape)
                        )
                    }
                }
            }
        }

        // As the Box's last child it is drawn above the row, and matchParentSize lets it cover the
        // row without changing the row's size.
        FakeTextField(
            value,
            onValueChange,
            length,
            textColor,
            textStyle,
            singleChar,
            numericOnly,
            Modifier.matchParentSize()
        )
    }
}


// Invisible text field laid over the digits that receives the keyboard input.
@Composable
private fun FakeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    length: Int,
    textColor: Color,
    textStyle: TextViewStyle,
    singleChar: Boolean,
    numericOnly: Boolean,
    modifier: Modifier = Modifier,
) {
    val fr = remember { FocusRequester() }
    // The Unit key runs this only on first composition, so focus is not requested again on
    // recomposition.
    LaunchedEffect(Unit) { fr.requestFocus() }

    CompositionLocalProvider(LocalTextToolbar provides EmptyTextToolbar) {
        // The text stored here is replaced by value on every composition, so only selection and
        // composition survive between edits.
        val state = remember { mutableStateOf(TextFieldValue(value)) }
        val inner = state.value.copy(
            text = value
        )

        val keyboardOptions = KeyboardOptions(
            keyboardType = if (numericOnly) KeyboardType.Number else KeyboardType.Password
        )

        val askTextStyle = textStyle.composeStyle.copy(
            letterSpacing = LetterSpacing.sp
        )

        val brush = SolidColor(textColor)

        val parentModifier = modifier
            .focusRequester(fr)
            .alpha(0f)

        BasicTextField(
            value = inner,
            onValueChange = remember(inner, numericOnly, length, singleChar, onValueChange) {
                {
                    val text = if (numericOnly) it.text.filter(Char::isDigit) else it.text
                    // With length 4 and "1234" shown, typing 5 gives "12345". singleChar keeps
                    // only "5", so the new digit replaces the whole entry; otherwise the result is
                    // "1234" and the extra digit is dropped.
                    val count = if (text.length > length) {
                        if (singleChar) text.substring(length, length + 1) else text.substring(0, length)
                    } else text
                    onValueChange(count)
                    // When the edit leaves a non-empty selection, the previous selection is kept
                    // instead; otherwise the stored text becomes the trimmed result.
                    state.value = if (it.selection.length > 0) it.copy(selection = inner.selection) else it.copy(text = count)
                }
            },
            modifier = parentModifier,
            textStyle = askTextStyle,
            keyboardOptions = keyboardOptions,
            cursorBrush = brush,
        )
    }
}
