/*
 * Draws the frame around a text field: a full-width box with a rounded fill and a 1 dp border,
 * each taking its normal or active color from state. The placeholder and the field sit inside,
 * stacked and left-aligned.
 */
package com.solroro.studio.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solroro.studio.theme.localColors

@Composable
fun BasicTextFieldDecorationBox(
    state: State<Boolean> = derivedStateOf { false },
    innerTextField: @Composable () -> Unit,
    placeholder: (@Composable () -> Unit)? = null,
    backgroundColor: Color,
    activeBackgroundColor: Color,
    borderColor: Color,
    activeBorderColor: Color,
) {
    // The fill and the border share this radius, so their corners line up.
    val cornerRadius = 22.dp

    val colors = localColors.current

    // Background and border come before padding in the chain, so they cover the whole box and only
    // the content is inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                drawRoundRect(
                    color = if (state.value) {
                        activeBackgroundColor
                    } else {
                        backgroundColor
                    },
                    cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
                )
            }
            .border(
                width = 1.dp,
                color = if (state.value) {
                    activeBorderColor
                } else {
                    borderColor
                },
                shape = RoundedCornerShape(cornerRadius)
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {

        // The placeholder is composed first, so the text field stacks above it. The placeholder
        // shows whenever it is non-null, so hiding it once text is entered is up to the caller.
        placeholder?.invoke()

        innerTextField()
    }
}
