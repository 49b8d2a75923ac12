/*
 * Draws one side of a seek zone: a white circular ripple and a labelled button, both animated in
 * response to requests that arrive on a SharedFlow. A single collector turns each request into
 * fades or resizes of three shared Animatables. The layout reads those values, so every animation
 * frame recomposes it. Callbacks report when the long show or a hide has finished. A tap on the
 * button is routed depending on whether the button is currently faded out.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

@Composable
fun QuickSeekZone(
    modifier: Modifier,
    zoneWidth: Dp,
    buttonAnimationState: SharedFlow<SeekButtonAnimationRequest>,
    buttonText: String,
    isExpanded: Boolean,
    longAnimationFinished: () -> Unit,
    hideAnimationFinished: () -> Unit,
    onButtonClick: (Boolean) -> Unit,
    onInvisibleButtonClick: () -> Unit,
    alignment: Alignment.Horizontal
) {
    // Anything other than Start, including a centered alignment, maps to Start.
    fun getOppositeSideAlignment(alignment: Alignment.Horizontal): Alignment.Horizontal =
        if (alignment == Alignment.Start) Alignment.End else Alignment.Start

    // Reserves buttonWidth of empty space on the same side the button is aligned to.
    fun getHorizontalPadding(alignment: Alignment.Horizontal, buttonWidth: Dp): PaddingValues {
        return if (alignment == Alignment.Start) {
            PaddingValues(start = buttonWidth, end = 0.dp)
        } else {
            PaddingValues(start = 0.dp, end = buttonWidth)
        }
    }

    // The Animatables are remembered so they survive recomposition. They start with the ripple at
    // zero size and the button fully transparent.
    val rippleAlpha = remember { Animatable(0.2f) }
    val rippleSize = remember { Animatable(0f) }
    val buttonAlpha = remember { Animatable(0f) }

    val oppositeAlignment = getOppositeSideAlignment(alignment)
    // Expanding moves the button to the opposite side and widens its padding. For example,
    // alignment Start with isExpanded gives End and 92dp end padding, while collapsed gives Start
    // and 14dp start padding.
    val contentAlignment = if (isExpanded) oppositeAlignment else alignment
    val buttonWidth = if (isExpanded) 92.dp else 14.dp

    val currentZoneWidth = rememberUpdatedState(zoneWidth)

    // Keyed on Unit, so the collector starts once and keeps the callbacks captured at first
    // composition. zoneWidth is read through currentZoneWidth, so it always holds the latest width.
    LaunchedEffect(Unit) {
        // Branches without launch run inline, so the next request waits until they finish.
        // Branches with launch return at once, and their child coroutines run concurrently in the
        // effect's scope.
        buttonAnimationState.collect { state ->
            when (state) {
                SeekButtonAnimationRequest.ShowFast -> {
                    buttonAlpha.animateTo(1f, controlsAppearAnimationSpec)
                }
                SeekButtonAnimationRequest.HideFast -> {
                    // hideAnimationFinished fires only after the button fade completes. The ripple
                    // fades in parallel.
                    launch {
                        buttonAlpha.animateTo(0f, controlsAppearAnimationSpec)
                        hideAnimationFinished()
                    }
                    launch {
                        rippleAlpha.animateTo(0f, controlsAppearAnimationSpec)
                        // Resetting the size after the fade lets the next ShowLong grow from zero.
                        rippleSize.snapTo(0f)
                    }
                }
                SeekButtonAnimationRequest.HideWithoutAnimation -> {
                    rippleSize.snapTo(0f)
                    buttonAlpha.snapTo(0f)
                }
                SeekButtonAnimationRequest.HideRippleWithoutAnimation -> {
                    rippleSize.snapTo(0f)
                }
                SeekButtonAnimationRequest.ShowLong -> {
                    launch {
                        // Restores the ripple's visibility and size before growing it. With
                        // zoneWidth 60dp, the circle grows to 120dp over 330ms, spanning the whole
                        // box width.
                        rippleAlpha.snapTo(0.2f)
                        rippleSize.snapTo(0f)
                        rippleSize.animateTo((currentZoneWidth.value * 2).value, animationSpec = tween(330))
                    }
                    launch {
                        buttonAlpha.animateTo(1f, animationSpec = tween(330))
                        // Called after the 330ms fade-in, at the same moment the ripple reaches
                        // full size.
                        longAnimationFinished.invoke()
                    }
                }
                SeekButtonAnimationRequest.HideLong -> {
                    launch {
                        // tween(330, 330) waits 330ms, then animates for 330ms, so the hide
                        // completes about 660ms after the request.
                        buttonAlpha.animateTo(0f, animationSpec = tween(330, 330))
                        hideAnimationFinished()
                    }

                    launch {
                        rippleAlpha.animateTo(0f, animationSpec = tween(330, 330))
                        rippleSize.snapTo(0f)
                    }
                }
                SeekButtonAnimationRequest.HideRippleLong -> {
                    // Fades the ripple but leaves its size. Because it runs inline, later requests
                    // wait up to 660ms.
                    rippleAlpha.animateTo(0f, animationSpec = tween(330, 330))
                }
            }
        }
    }


    // The box is twice the zone width and is shifted outward by zoneWidth, negatively for Start.
    // Half of it lies beyond the edge, and the centered ripple sits on that edge.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(zoneWidth * 2)
            .offset(
                x = if (alignment == Alignment.Start) -zoneWidth else zoneWidth,
                y = 0.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // rippleSize holds a plain float that is read as dp here.
        Box(
            modifier = Modifier
                .width(rippleSize.value.dp)
                .height(rippleSize.value.dp)
                .align(Alignment.Center)
                .alpha(rippleAlpha.value)
                .clip(CircleShape)
                .background(Color.White)
        )

        // The column sits on the box's outer side, and this offset is opposite to the outer box's
        // shift, so the two cancel and the column covers the zone itself.
        Column(
            modifier = Modifier
                .width(zoneWidth)
                .align(if (alignment == Alignment.Start) Alignment.CenterStart else Alignment.CenterEnd)
                .offset(
                    x = if (alignment == Alignment.Start) zoneWidth else -zoneWidth,
                    y = 0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val padding = getHorizontalPadding(contentAlignment, buttonWidth)
            val buttonSource = remember { MutableInteractionSource() }
            // clickable comes before alpha, so the button still takes taps while transparent. Only
            // an alpha of exactly zero routes to onInvisibleButtonClick, so a tap in the middle of
            // a fade counts as a visible-button tap.
            Box(
                modifier = Modifier
                    .padding(padding)
                    .clickable(
                        interactionSource = buttonSource,
                        indication = null,
                        onClick = {
                            if (buttonAlpha.value == 0.0f) {
                                onInvisibleButtonClick()
                            } else {
                                onButtonClick.invoke(true)
                            }
                        }
                    )
                    .padding(
                        horizontal = 4.dp,
                        vertical = 10.dp
                    )
                    .alpha(buttonAlpha.value)
                    .align(contentAlignment)
                    .border(width = 0.5.dp, color = AppColor.foreground1, RoundedCornerShape(9.dp))
                    .clip(RoundedCornerShape(9.dp))
                    .background(AppTheme.colors.videoSeekZoneBtnBackground)
                    .padding(
                        horizontal = 9.5.dp,
                        vertical = 8.5.dp
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                UI.TextView(
                    text = buttonText,
                    style = AppTextStyle.button6,
                    color = Color.White
                )
            }
        }
    }
}
