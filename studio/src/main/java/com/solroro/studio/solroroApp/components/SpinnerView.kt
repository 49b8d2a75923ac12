/*
 * Draws a full-screen loading overlay that fades in and out over other content, can tint the
 * background and block taps, and shows an animated spinner with optional progress text. The
 * Boolean overload maps onto LoadingState and delegates, so all drawing goes through the
 * state-based overload. The tint colour animates separately from visibility, so moving between
 * visible states blends the tint without repeating the fade. The spinner is an animated WebP asset
 * loaded through Fresco.
 */
package com.solroro.studio.solroroApp.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.facebook.drawee.backends.pipeline.Fresco
import com.skydoves.landscapist.fresco.websupport.FrescoWebImage

@Composable
fun SpinnerView(
    visible: Boolean,
    modifier: Modifier = Modifier,
    isClickable: Boolean = true
) {
    // true becomes plain Visible, which gives a transparent overlay; a dimmed overlay or progress
    // display needs the LoadingState overload.
    SpinnerView(if (visible) LoadingState.Visible else LoadingState.Hidden, modifier, isClickable)
}

@Composable
fun SpinnerView(
    state: LoadingState,
    modifier: Modifier = Modifier,
    isClickable: Boolean = true
) {
    // Only VisibleDimming and Progress tint the overlay; Visible and Hidden both resolve to
    // transparent, and Progress uses background3 at half alpha.
    val color = when (state) {
        LoadingState.Visible -> Color.Transparent
        LoadingState.Hidden -> Color.Transparent
        is LoadingState.VisibleDimming -> state.color
        is LoadingState.Progress -> AppColor.background3.copy(0.5f)
    }
    // The colour is animated outside AnimatedVisibility, so it keeps animating across state
    // changes while the overlay stays shown.
    val animatedColor by animateColorAsState(color)

    // Hidden is the only state that hides the overlay; the caller's modifier is applied to the
    // inner Box, not here.
    AnimatedVisibility(
        visible = state != LoadingState.Hidden,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        val modifier1 = modifier
            .fillMaxSize()
            .background(animatedColor)
            // Consumes taps without a ripple so content below the overlay can't be touched
            .then(if (isClickable) Modifier.composed {
                clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { }
                )
            } else Modifier)
        Box(
            modifier = modifier1,
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Progress places its message above the spinner, separated by a 22dp gap.
                if (state is LoadingState.Progress) {
                    UI.TextView(
                        text = state.message,
                        style = AppTextStyle.body9,
                        color = AppColor.foreground1,
                        align = TextAlign.Center,
                    )
                    with(UI) { Spacer(22.dp) }
                }
                Box(
                    modifier = Modifier
                ) {
                    SpinnerAnimation()
                    // The percentage is centred over the spinner and printed as given with a "%"
                    // suffix, so 42 shows "42%".
                    if (state is LoadingState.Progress) {
                        UI.TextView(
                            text = "${state.progress}%",
                            modifier = Modifier.align(Alignment.Center),
                            style = AppTextStyle.body9,
                            color = AppColor.foreground1,
                            align = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun SpinnerAnimation(
    modifier: Modifier = Modifier
) {
    FrescoWebImage(
        {
            // The asset URI loads spinner.webp from the app's assets, and autoplay starts the
            // animation once it is decoded; the caller's modifier is applied after the fixed 70dp
            // size.
            Fresco.newDraweeControllerBuilder()
                .setUri("asset:///spinner.webp")
                .setAutoPlayAnimations(true)
        },
        modifier = Modifier
            .width(70.dp)
            .height(70.dp)
            .then(modifier),
    )
}
