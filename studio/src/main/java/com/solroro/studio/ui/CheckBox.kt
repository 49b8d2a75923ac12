/*
 * Draws a round checkbox followed by text and toggles it when the whole row is tapped. The String
 * overload wraps its text in a SpannedString, and the Spanned overload fills in the app's accent
 * and border colors; both then delegate to BasicCheckBox. No selection state is kept here: a tap
 * only reports the inverted value through onChange. The caller must recompose with the new
 * selected value before the box changes.
 */
package com.solroro.studio.ui

import android.net.Uri
import android.text.Spanned
import android.text.SpannedString
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R

@Composable
fun UI.CheckBox(
    text: String,
    selected: Boolean,
    onChange: (selected: Boolean) -> Unit,
    modifier: Modifier
) {
    UI.CheckBox(SpannedString(text), selected, onChange, modifier)
}

@Composable
fun UI.CheckBox(
    text: Spanned,
    selected: Boolean,
    onChange: (selected: Boolean) -> Unit,
    modifier: Modifier,
    onUriClick: ((Uri) -> Unit)? = null
) {
    UI.BasicCheckBox(
        text = text,
        selected = selected,
        onChange = onChange,
        checkedColor = AppColor.accent2,
        borderColor = AppColor.midtone3,
        modifier = modifier,
        onUriClick = onUriClick
    )
}

@Composable
fun UI.BasicCheckBox(
    text: Spanned,
    selected: Boolean,
    onChange: (selected: Boolean) -> Unit,
    checkedColor: Color,
    borderColor: Color,
    style: TextViewStyle = AppTextStyle.body1,
    textColor: Color = AppColor.midtone1,
    modifier: Modifier,
    onUriClick: ((Uri) -> Unit)? = null
) {
    // An unselected box is shown only by this 1dp circular outline over a transparent fill; a
    // selected box drops the outline and relies on the fill.
    val border = if (!selected) {
        Modifier.border(1.dp, borderColor, CircleShape)
    } else {
        Modifier
    }

    // Clickable without a ripple indication
    val rippleModifier = modifier.composed {
        // Remembered inside composed so each use of the modifier keeps the same interaction source
        // across recompositions.
        val iterationSource = remember { MutableInteractionSource() }
        // Tapping anywhere in the row calls onChange with the opposite of the current value, for
        // example true when selected is false.
        clickable(
            interactionSource = iterationSource,
            indication = null,
            onClick = { onChange(!selected) })
    }

    Row(
        modifier = rippleModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A fixed 44dp slot keeps the 20dp circle and its check mark centered, so the text always
        // starts at the same offset.
        Box(
            modifier = Modifier
                .size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            // The fill is applied before the optional border, so the outline is drawn on top of
            // the transparent background when unselected.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        brush = SolidColor(if (selected) checkedColor else Color.Transparent),
                        shape = CircleShape
                    )
                    .then(border)
            )

            // The tinted check mark is stacked over the filled circle only while selected.
            if (selected) {
                Image(
                    painterResource(R.drawable.checkbox_enabled),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(AppColor.contrastForeground1)
                )
            }
        }

        // The row aligns children to the top, but the text is centered vertically against the 44dp
        // slot; links in the Spanned text go to onUriClick.
        UI.TextView(
            text = text,
            style = style,
            color = textColor,
            modifier = Modifier.align(Alignment.CenterVertically),
            onLinkClick = onUriClick
        )
    }
}
