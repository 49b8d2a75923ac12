/*
 * Shows a snackbar driven by a SnackBarState: it animates in while uiState.visible is true and out
 * when it turns false. Entry slides up from 22 dp below while fading in, and exit slides back down
 * while fading out. The visible content is a shadowed, rounded 44 dp pill showing uiState.text,
 * lifted by uiState.bottomPadding.
 */
package com.solroro.studio.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.toPx
import kotlin.math.roundToInt

/**
 * Top-level vars are shared by every snackbar; the 300 ms tween matches the delay used in
 * SnackBarState.show.
 */
var slideInUp: EnterTransition = slideInVertically(
    animationSpec = tween(300, easing = LinearOutSlowInEasing),
    initialOffsetY = { (22.dp.toPx().roundToInt()) })

/**
 * The exit ends at the same 22 dp offset the entry starts from, so hiding mirrors showing.
 */
var slideOutDown: ExitTransition = slideOutVertically(
    animationSpec = tween(300, easing = LinearOutSlowInEasing),
    targetOffsetY = { (22.dp.toPx().roundToInt()) })

@Composable
fun SnackBarView(modifier: Modifier, uiState: SnackBarState) {
    // The navigation-bar inset sits on the outer modifier, so the snackbar stays above the system
    // bar. The `+` runs each slide together with its fade.
    AnimatedVisibility(
        modifier = modifier.navigationBarsPadding(),
        visible = uiState.visible,
        enter = slideInUp + fadeIn(),
        exit = slideOutDown + fadeOut()
    ) {
        // Padding comes before shadow and clip, so the bottom gap stays outside the rounded shape.
        // A 22 dp corner on a 44 dp height is half the height, which gives fully round ends.
        Box(
            modifier = Modifier
                .padding(bottom = uiState.bottomPadding.value)
                .shadow(
                    4.dp, RoundedCornerShape(22.dp), clip = true
                )
                .clip(RoundedCornerShape(22.dp))
                .height(44.dp)
                .background(AppColor.background1),
            contentAlignment = Alignment.TopStart
        ) {
            // Vertical padding of 13 dp on each side leaves 18 dp of the 44 dp height for the
            // text. The 30 dp sides keep the text clear of the rounded ends.
            UI.TextView(
                uiState.text,
                modifier = Modifier.padding(horizontal = 30.dp, vertical = 13.dp),
                style = AppTextStyle.body3,
                color = AppColor.midtone1,
            )
        }
    }
}
