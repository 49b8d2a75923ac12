/*
 * Renders a horizontally scrolling row of selectable text chips driven entirely by a
 * HomeFeedStripUIState. HomeFeedStrip reads the items, scroll state, selected index and listener
 * from that state and emits one HomeFeedStripItem per entry. Taps are reported to the listener by
 * index only. The strip keeps no selection of its own, so the highlight moves only when the
 * state's selected index changes. Each chip fades its background in when it becomes selected.
 */
package com.solroro.studio.screens.catFeed.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.TextViewStyle
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun HomeFeedStrip(
    uiState: HomeFeedStripUIState,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    LazyRow(
        modifier = modifier,
        state = uiState.listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Position is the only identity used for both the selection match and the click callback.
        itemsIndexed(uiState.items) { index, item ->
            HomeFeedStripItem(
                text = item.text,
                selected = index == uiState.selectedItemIndex,
                onClick = { uiState.listener.onHomeStripItemClick(index) },
            )
        }
    }
}

@Composable
fun HomeFeedStripItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Starts at 0.15, so a chip that is selected on first display fades up from 0.15 to 1.
    val alpha = remember { Animatable(0.15f) }
    // Keyed on selected, so the effect restarts only when this chip's selection flips, cancelling
    // any fade still running.
    LaunchedEffect(selected) {
        if (selected) {
            alpha.animateTo(
                1f,
                animationSpec = tween(durationMillis = 300, easing = LinearEasing)
            )
        } else {
            // Deselection jumps straight to 0.25 with no animation.
            alpha.snapTo(0.25f)
        }
    }
    Box(
        modifier = Modifier
            .height(44.dp)
            .noRippleClickable(onClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp))
                .width(IntrinsicSize.Max)
        ) {
            // Only this background layer takes the animated alpha, so the label's opacity is set
            // separately.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(alpha.value)
                    .background(
                        if (selected) AppColor.accent2
                        else AppColor.midtone2
                    )
            )
            UI.TextView(
                text = text,
                modifier = Modifier
                    .padding(horizontal = 11.dp)
                    .align(Alignment.Center)
                    .alpha(if (selected) 1f else 0.7f),
                style = if (selected) AppTextStyle.body3 else AppTextStyle.button6,
                color = if (selected) AppColor.background3 else AppColor.foreground1,
            )
        }
    }
}
