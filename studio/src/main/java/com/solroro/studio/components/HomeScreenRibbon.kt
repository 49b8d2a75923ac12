/*
 * Draws a rounded tab pinned to the bottom-end of the parent box that slides in from the right
 * edge. The inner row reports its measured width into contentWidth, and a LaunchedEffect keyed on
 * that width and on visible snaps or animates the xOffset Animatable. When animate is false, the
 * static offset x is used instead. The ribbon stays transparent until a width has been measured.
 */
package com.solroro.studio.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.toDp
import kotlin.math.pow
import kotlin.math.sin

// Elastic ease-out curve, delayed by 500 ms.
val elasticOutAnimationSpec: TweenSpec<Float> = tween<Float>(1200, 500) { fraction ->
    when (fraction) {
        // Endpoints are pinned because the formula misses them: at 0 it gives sin(-π/4)+1 ≈ 0.29,
        // and at 1 it gives only approximately 1.
        0f -> 0f
        1f -> 1f
        else -> (2.0.pow(-10.0 * fraction) * sin((fraction * 10 - 0.75) * (Math.PI / 3)) + 1).toFloat()
    }
}

@Composable
fun BoxScope.HomeScreenRibbon(
    text: String,
    visible: Boolean,
    onClick: () -> Unit,
    animate: Boolean,
    params: HomeScreenRibbonParams,
) {
    val ribbonInitialOffset = 50.dp
    // 0.dp means "not yet measured" and gates both the effect and the alpha.
    val contentWidth = remember { mutableStateOf(0.dp) }

    // Raw dp value; starting at 1000 keeps the ribbon far off to the right until the first
    // measurement arrives.
    val xOffset = remember { Animatable(1000f) }
    LaunchedEffect(contentWidth.value, visible) {
        if (visible && contentWidth.value != 0.dp && animate) {
            // With a 200dp row, the offset snaps to 250 (fully off screen) and then springs back
            // to 50.
            xOffset.snapTo((contentWidth.value + ribbonInitialOffset).value)
            xOffset.animateTo(ribbonInitialOffset.value, elasticOutAnimationSpec)
        } else if (!visible && contentWidth.value != 0.dp && animate) {
            // Hiding jumps straight off screen with no exit animation.
            xOffset.snapTo((contentWidth.value + ribbonInitialOffset).value)
        }
    }

    // Used only when animate is false, so visibility changes in that mode jump without motion.
    val x = if (visible) ribbonInitialOffset else contentWidth.value + ribbonInitialOffset

    Box(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = params.paddingBottom)
            .navigationBarsPadding()
            .offset(x = if (animate) xOffset.value.dp else x)
            .height(params.height) // height를 명시적으로 지정
            .alpha(if (contentWidth.value != 0.dp) 1f else 0f)
            .clip(
                shape = RoundedCornerShape(
                    topStart = 28.dp,
                    bottomStart = 28.dp,
                ),
            )
            .shadow(
                elevation = 3.dp,
                shape = RoundedCornerShape(
                    topStart = 28.dp,
                    bottomStart = 28.dp,
                ),
            )
            .background(color = params.backgroundColor)
            .noRippleClickable { onClick() },
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .onSizeChanged {
                    // Empty text leaves the stored width unchanged, so it cannot reset the ribbon
                    // to the unmeasured state.
                    if (text != "") {
                        contentWidth.value = it.width.toDp()
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 1dp wider leading gap when an icon is shown.
            Spacer(modifier = Modifier.width(if (params.icon == null) 16.dp else 17.dp))
            if (params.icon != null) {
                Image(
                    painter = painterResource(params.icon!!),
                    contentDescription = null,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                modifier = Modifier,
                text = text,
                style = params.textStyle,
                color = params.textColor,
                textAlign = TextAlign.End,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // Pads the row by the same 50dp the box is pushed right, so the content stays on
            // screen at the resting offset.
            Spacer(modifier = Modifier.width(ribbonInitialOffset))
        }
    }
}
