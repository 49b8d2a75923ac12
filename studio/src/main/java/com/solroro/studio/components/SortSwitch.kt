/*
 * Draws a centered two-pill switch for sorting by newest or oldest first. The caller owns the
 * order: it passes isNewestFirst in and flips it inside onClick, while each SortSwitchButton only
 * draws the selected flag it is given.
 */
package com.solroro.studio.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.localized

/**
 * selectedColor fills only the selected pill; the other pill always uses AppColor.background1.
 */
@Composable
fun SortSwitch(
    isNewestFirst: Boolean,
    onClick: () -> Unit,
    selectedColor: Color = AppColor.accent2,
    modifier: Modifier = Modifier,
) {
    // The full-width Box lets the Row be centered horizontally within it.
    Box(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // onClick toggles the order, so it only fires when the other option is picked
            SortSwitchButton(
                text = "HistoryNewestFirst".localized,
                selected = isNewestFirst,
                selectedColor = selectedColor,
                onClick = { if (!isNewestFirst) onClick() },
            )
            // With two 121.dp buttons and this 6.dp gap, the row is 248.dp wide.
            with(UI) { Spacer(6.dp) }
            // Its selected flag is the negation of the first button's, so exactly one pill is
            // selected at any time.
            SortSwitchButton(
                text = "HistoryOldestFirst".localized,
                selected = !isNewestFirst,
                selectedColor = selectedColor,
                onClick = { if (isNewestFirst) onClick() },
            )
        }
    }
}

@Composable
fun SortSwitchButton(
    text: String,
    selected: Boolean,
    selectedColor: Color,
    onClick: () -> Unit,
) {
    // This outer 44.dp box is the tap target, taller than the 34.dp pill, so taps just above or
    // below the pill still count.
    Box(
        modifier = Modifier
            .height(44.dp)
            .width(121.dp)
            .noRippleClickable(onClick = onClick),
    ) {
        // The clip comes before the background so the fill keeps the rounded corners, and the
        // animated color makes a toggle fade rather than snap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .align(Alignment.Center)
                .clip(RoundedCornerShape(12.dp))
                .background(animateColorAsState(if (selected) selectedColor else AppColor.background1).value),
        ) {
            // The text color animates on toggle, but the style switches at once.
            UI.TextView(
                text = text,
                modifier = Modifier.align(Alignment.Center),
                style = if (selected) AppTextStyle.body3 else AppTextStyle.button6,
                color = animateColorAsState(if (selected) AppColor.background3 else AppColor.midtone3).value,
            )
        }
    }
}
