/*
 * Builds the app's button composables as extensions on UI.Button. The thin wrappers choose colors,
 * sizes and text styles, then hand off to BasicRoundedButton or BasicTextButton.
 * BasicRoundedButton draws a pill on a shadow container. On press it grows a fading circle from an
 * Animatable, while a detected flag blocks overlapping presses, and it runs the action either
 * before or after that animation. AnimatedContainer wraps content in AnimatedVisibility: it slides
 * the content up on its first appearance and afterwards only fades it.
 */
package com.solroro.studio.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

import com.solroro.studio.utils.compose.CornerRadiusValues
import com.solroro.studio.utils.compose.ShadowContainerView
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun UI.Button.RoundedOrange(
    modifier: Modifier = Modifier,
    text: String,
    action: () -> Unit,
    enabled: Boolean = true,
    waitForAnimation: Boolean = false,
) {
    // When disabled, both colors become dimmed midtones with reduced alpha. enabled is also
    // forwarded, so BasicRoundedButton attaches no press handler.
    RoundedColored(
        modifier = modifier,
        text = text,
        foreground = if (enabled) AppColor.background3 else AppColor.midtone1.copy(alpha = 0.9f),
        background = if (enabled) AppColor.accent2 else AppColor.midtone2.copy(alpha = 0.6f),
        action = action,
        enabled = enabled,
        waitForAnimation = waitForAnimation,
    )
}

@Composable
fun UI.Button.RoundedColored(
    modifier: Modifier = Modifier,
    text: String,
    foreground: Color = AppColor.contrastForeground1,
    background: Color,
    action: (() -> Unit)?,
    enabled: Boolean = true,
    waitForAnimation: Boolean = false,
) {
    // Always fills the width, whatever modifier the caller passes.
    BasicRoundedButton(
        modifier = modifier.fillMaxWidth(),
        text = text,
        foreground = foreground,
        background = background,
        action = action,
        waitAnimationFinishBeforeAction = waitForAnimation,
        enabled = enabled,
    )
}

@Composable
fun UI.Button.IconButton(
    modifier: Modifier = Modifier,
    text: String,
    action: () -> Unit,
    iconRes: Int,
    iconSpacing: Dp = 8.dp,
    background: Color,
    waitForAnimation: Boolean = false,
    height: Dp = 44.dp,
    values: PaddingValues = PaddingValues(0.dp),
    foreground: Color = AppColor.foreground1,
    style: TextViewStyle? = AppTextStyle.button1,
    fillWidth: Boolean = true
) {
    // Unlike RoundedColored, the modifier passes through unchanged and fillWidth controls the
    // width. height sizes only the inner pill, while the outer touch box stays 44 dp. enabled is
    // not forwarded, so this button is always pressable.
    BasicRoundedButton(
        modifier = modifier,
        text = text,
        foreground = foreground,
        background = background,
        action = action,
        waitAnimationFinishBeforeAction = waitForAnimation,
        iconRes = iconRes,
        iconSpacing = iconSpacing,
        values = values,
        height = height,
        style = style,
        fillWidth = fillWidth
    )
}

@Composable
fun UI.Button.TextButton(
    modifier: Modifier = Modifier,
    text: String,
    style: TextViewStyle = AppTextStyle.body3,
    color: Color = AppColor.midtone1,
    underline: Boolean = true,
    onClick: () -> Unit
) {
    // horizontalPadding stays at its 30 dp default.
    BasicTextButton(modifier, text, style, color, underline = underline, onClick = onClick)
}

@Composable
fun UI.Button.ColoredIconButton(
    text: String,
    background: Color,
    iconRes: Int,
    action: () -> Unit,
    iconSpacing: Dp = 8.dp,
    modifier: Modifier,
) {
    // The text style and foreground are fixed. waitAnimationFinishBeforeAction keeps its false
    // default, so the action runs at the start of the press.
    BasicRoundedButton(
        modifier = modifier.fillMaxWidth(),
        text = text,
        background = background,
        foreground = AppColor.contrastForeground1,
        action = action,
        iconRes = iconRes,
        iconSpacing = iconSpacing,
        style = AppTextStyle.button4,
    )
}

@Composable
fun UI.Button.BasicTextButton(
    modifier: Modifier = Modifier,
    text: String,
    style: TextViewStyle = AppTextStyle.body3,
    color: Color,
    horizontalPadding: Dp = 30.dp,
    underline: Boolean,
    onClick: () -> Unit
) {
    // The click area covers the whole 44 dp box, including the horizontal padding around the text.
    Box(
        modifier = modifier
            .height(44.dp)
            .noRippleClickable(onClick),
    ) {
        // width(IntrinsicSize.Min) over a text with requiredWidth(IntrinsicSize.Max) sizes the
        // column to the text's single-line width plus padding. The padding comes after the width
        // in the chain, so the underline's fillMaxWidth spans exactly the text.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .width(IntrinsicSize.Min)
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            UI.TextView(
                text = text,
                style = style,
                color = color,
                modifier = Modifier.requiredWidth(IntrinsicSize.Max),
                align = TextAlign.Center,
            )
            // The underline is a 1 dp bar in the same color as the text.
            if (underline) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(color)
                )
            }
        }
    }
}

@Composable
fun UI.Button.AnimatedContainer(
    visible: Boolean,
    modifier: Modifier = Modifier,
    slideAnimationSpec: FiniteAnimationSpec<IntOffset>? = null,
    fadeAnimationSpec: FiniteAnimationSpec<Float>? = null,
    withSlideOut: Boolean = false,
    alwaysSlideIn: Boolean = false,
    noExit: Boolean = false,
    bottomSpace: Dp,
    content: @Composable () -> Unit,
) {
    // Records that the first enter animation has finished. It survives visible toggles for as long
    // as this composable stays in composition.
    var shown by remember { mutableStateOf(false) }
    // Picks the enter transition. On the first show, shown is false, so the content slides up and
    // fades in; later shows only fade, unless alwaysSlideIn forces the slide every time.
    AnimatedVisibility(
        visible,
        modifier = modifier.padding(bottom = (bottomSpace - 12.dp).coerceAtLeast(0.dp)),
        enter = if (shown && !alwaysSlideIn) {
            fadeIn(animationSpec = fadeAnimationSpec ?: defaultFadeInAnimationSpec())
        } else {
            // The offset of it.height starts the content one full own height below its resting
            // place. The slide defaults to the 500 ms tween.
            slideIn(
                initialOffset = { IntOffset(0, it.height) },
                animationSpec = slideAnimationSpec ?: animationSpec(),
            ) + fadeIn(animationSpec = fadeAnimationSpec ?: defaultFadeInAnimationSpec())
        },
        exit = when {
            // noExit wins over withSlideOut. The exit slide ignores slideAnimationSpec and always
            // uses the 500 ms tween, while fadeOut uses Compose's default spec.
            noExit -> ExitTransition.None
            withSlideOut -> fadeOut() + slideOut(
                targetOffset = { IntOffset(0, it.height) },
                animationSpec = animationSpec(),
            )
            else -> fadeOut()
        },
    ) {
        // While the enter transition runs toward Visible, this effect sits in composition. Once
        // the transition ends or turns into an exit, the condition becomes false, the effect
        // leaves, and onDispose sets shown to true.
        if (!shown && this.transition.isRunning && this.transition.targetState == EnterExitState.Visible) {
            DisposableEffect(Unit) {
                onDispose {
                    shown = true
                }
            }
        }
        // The inner 12 dp padding offsets the outer bottomSpace minus 12 dp, so the total gap
        // equals bottomSpace. For example, 20 dp becomes 8 dp outside and 12 dp inside. A
        // bottomSpace below 12 dp gives no outer padding, so the gap is then 12 dp.
        Box(
            Modifier.padding(bottom = 12.dp)
        ) {
            content()
        }
    }
}

/**
 * Generic in T, so the same 300 ms tween serves both the Float fade and IntOffset specs.
 */
private fun <T> defaultFadeInAnimationSpec() =
    tween<T>(durationMillis = 300, easing = LinearOutSlowInEasing)

/**
 * The 500 ms tween used for slides, both entering and exiting.
 */
private fun <T> animationSpec() =
    tween<T>(durationMillis = 500, easing = LinearOutSlowInEasing)

/**
 * [action] is called when an animation ends if [waitAnimationFinishBeforeAction] is true, otherwise
 * it's called before animation starts.
 */
@Composable
fun UI.Button.BasicRoundedButton(
    modifier: Modifier = Modifier,
    text: String,
    background: Color,
    foreground: Color,
    action: (() -> Unit)?,
    textBold: Boolean = false,
    waitAnimationFinishBeforeAction: Boolean = false,
    contentOffsetX: Dp = 0.dp,
    iconSpacing: Dp = 8.dp,
    iconRes: Int? = null,
    style: TextViewStyle? = AppTextStyle.button1,
    enabled: Boolean = true,
    values: PaddingValues = PaddingValues(0.dp),
    height: Dp = 44.dp,
    fillWidth: Boolean = true,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent
) {
    // detected is true while a press animation runs, and further presses are ignored until it
    // resets. progress runs from 0 to 1 and drives the circle drawn in drawBehind.
    var detected by remember { mutableStateOf(false) }
    val progress = remember { Animatable(0f) }
    val currentAction by rememberUpdatedState(action)
    val currentWaitForAnimation by rememberUpdatedState(waitAnimationFinishBeforeAction)
    // RoundedCornerShape(50) is in percent, so the border follows the pill outline.
    val borders = if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, RoundedCornerShape(50)) else Modifier
    // The outer box is always 44 dp tall, whatever the height parameter says. It carries the touch
    // handler, and its contentAlignment centers the shadowed pill.
    Box(
        modifier = modifier
            .height(44.dp)
            .then(
                if (enabled) {
                    // Keyed on Unit, so the gesture detector keeps running across recompositions
                    // instead of restarting.
                    Modifier.pointerInput(Unit) {
                        detectTapGestures(
                            onPress = {
                                if (detected.not()) {
                                    detected = true
                                    if (currentWaitForAnimation) {
                                        // animateTo suspends until the circle reaches full size.
                                        // snapTo(0f) then hides it at once. The flag is cleared
                                        // before the action, so the action runs with the button
                                        // already pressable again.
                                        progress.animateTo(1f)
                                        progress.snapTo(0f)
                                        detected = false
                                        currentAction?.invoke()
                                    } else {
                                        // Here the action runs immediately, and the flag stays set
                                        // for the whole animation.
                                        currentAction?.invoke()
                                        progress.animateTo(1f)
                                        progress.snapTo(0f)
                                        detected = false
                                    }
                                }
                            }
                        )
                    }
                } else {
                    Modifier
                }),
        contentAlignment = Alignment.Center,
    ) {
        // Corner radius 50 percent makes a pill. The inner box chains onto the modifier the
        // container passes in as it.
        ShadowContainerView(
            shadowColor = AppColor.shadowColor,
            color = background,
            cornersRadiusValues = CornerRadiusValues.AllPercent(50),
            shadowRadius = 6.dp,
            offsetY = 3.dp
        ) {
            Box(
                modifier = it
                    .then(borders)
                    .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                    .clip(CircleShape)
                    .drawBehind {
                        // Alpha falls as the radius grows. For a 200×44 px box at progress 0.5,
                        // the radius is 50 px at alpha 0.5; at progress 1 the radius is 100 px and
                        // the circle is fully transparent. The CircleShape clip keeps the circle
                        // inside the pill.
                        drawCircle(
                            color = AppColor.foreground1,
                            alpha = 1 - progress.value,
                            radius = size.maxDimension / 2f * progress.value,
                        )
                    }
                    .height(height)
            ) {
                // The row is centered first, then shifted by contentOffsetX, and values pads
                // inside it.
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(x = contentOffsetX)
                        .padding(values),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spacer appears only with an icon. The icon has no content description,
                    // so the text alone labels the button.
                    iconRes?.let {
                        Image(painterResource(it), null)
                        Spacer(Modifier.width(iconSpacing))
                    }
                    UI.TextView(
                        text = text,
                        style = style ?: AppTextStyle.button1,
                        color = foreground,
                        align = TextAlign.Center
                    )
                }
            }
        }
    }
}
