/*
 * Two tappable bottom buttons and an animated wrapper around one of them. BottomActionImageButton
 * draws a circular icon, and BottomActionButton draws a 44 dp pill with an optional icon and a
 * title; both sit inside ShadowContainerView and put their gesture and drawing modifiers on the
 * modifier it hands to its content. Each button keeps a detected flag that ignores new presses
 * until the current one finishes, plus an Animatable from 0 to 1 that draws a white circle flash.
 * AnimatedBottomActionButton shows BottomActionButton through AnimatedVisibility, sliding and
 * fading it in the first time, then using only a fade when a fade spec is given.
 */
package com.solroro.studio.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.solroro.studio.theme.LocalColors
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.utils.compose.CornerRadiusValues
import com.solroro.studio.utils.compose.ShadowContainerView

/**
 * Circular icon button whose action runs only after a full press-and-release and its flash
 * animation.
 */
@Composable
fun BottomActionImageButton(
    action: (() -> Unit)?,
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier
) {

    // True while a press is being handled, so presses that arrive before the flash ends are
    // dropped rather than queued.
    var detected by remember {
        mutableStateOf(false)
    }
    // Stays at 0 when idle; the draw block reads it to set both the radius and the alpha of the
    // flash.
    val animationProgress = remember { Animatable(0f) }
    // The gesture coroutine is never restarted, so it calls the latest action through this state
    // instead of the action from the first composition.
    val currentAction by rememberUpdatedState(action)

    val shadowColor = LocalColors.current.bottomActionButtonShadowColor

    ShadowContainerView(
        shadowColor = shadowColor,
        color = Color.Black,
        cornersRadiusValues = CornerRadiusValues.AllPercent(50),
        shadowRadius = 6.dp,
        modifier = modifier,
        offsetX = 3.dp
    ) { shadowModifier ->
        Image(
            painterResource(id = iconRes),
            contentDescription = null, // decorative element
            modifier = shadowModifier
                .clip(CircleShape)
                .drawWithContent {
                    drawContent()
                    // The circle is drawn after the content, so it covers the icon, and radius and
                    // alpha grow together: on a 40 px wide image at progress 0.5 the radius is 20
                    // × 0.5 = 10 px at alpha 0.5.
                    drawCircle(
                        color = Color.White,
                        radius = (size.maxDimension / 2f) * animationProgress.value,
                        alpha = animationProgress.value
                    )
                }
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so this handler is never restarted; it reads
                    // detected, animationProgress and the action through remembered state rather
                    // than captured values.
                    detectTapGestures(
                        onPress = {
                            // block duplicated event
                            if (detected) {
                                return@detectTapGestures
                            }
                            detected = true
                            val release = tryAwaitRelease()
                            if (release) {
                                // The flash grows over 160 ms, then shrinks over 50 ms, so the
                                // action runs about 210 ms after release.
                                animationProgress.animateTo(1f, animationSpec = tween(160))
                                animationProgress.animateTo(0f, animationSpec = tween(50))
                                currentAction?.invoke()
                            } else {
                                // cancel
                            }
                            // when completed, allow onPress to receive event again
                            detected = false
                            animationProgress.snapTo(0f)
                        }
                    )
                }
        )
    }
}

/**
 * Pill-shaped titled button whose look and timing come from configuration.
 */
@Composable
fun BottomActionButton(
    action: (() -> Unit)?,
    configuration: BottomActionButtonConfiguration,
    modifier: Modifier = Modifier,
) {
    var detected by remember {
        mutableStateOf(false)
    }
    val animationProgress = remember { Animatable(0f) }
    val currentAction by rememberUpdatedState(action)
    // Only the gesture handler reads configuration through this state; the layout below reads the
    // configuration parameter directly on each recomposition.
    val currentConfiguration by rememberUpdatedState(configuration)

    val shadowColor = LocalColors.current.bottomActionButtonShadowColor

    ShadowContainerView(
        shadowColor = shadowColor,
        color = configuration.background,
        cornersRadiusValues = CornerRadiusValues.AllPercent(50),
        shadowRadius = 6.dp,
        modifier = modifier,
        offsetX = 3.dp
    ) { shadowModifier ->
        Box(
            modifier = shadowModifier
                .clip(CircleShape)
                .drawBehind {
                    // Drawn behind the content, so the title and icon stay on top; alpha falls as
                    // the radius grows, so at progress 0.5 the circle has half radius at alpha 0.5
                    // and at 1 it has full radius and is fully transparent.
                    drawCircle(
                        color = Color.White,
                        radius = (size.maxDimension / 2f) * animationProgress.value,
                        alpha = (1 - animationProgress.value)
                    )
                }
                .pointerInput(Unit) {
                    detectTapGestures(
                        onPress = {
                            // block duplicated event
                            if (detected) {
                                return@detectTapGestures
                            }
                            detected = true
                            val release = tryAwaitRelease()
                            if (release) {
                                // With waitAnimationFinishBeforeAction false the action fires
                                // immediately on release and the 330 ms ripple plays afterwards;
                                // when true, the action waits until animateTo returns. The flag is
                                // read once per press so the action runs exactly once.
                                val waitForAnimation = currentConfiguration.waitAnimationFinishBeforeAction
                                if (!waitForAnimation) currentAction?.invoke()
                                animationProgress.animateTo(1f, animationSpec = tween(330))
                                if (waitForAnimation) currentAction?.invoke()
                            } else {
                                // cancel
                            }
                            // when completed, allow onPress to receive event again
                            detected = false
                            animationProgress.snapTo(0f)
                        }
                    )
                }
                .height(44.dp),

            contentAlignment = Alignment.TopStart,

            ) {
            // The row is centered in the box, then shifted along x by contentHorizontalOffset.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(configuration.contentHorizontalOffset),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 6 dp spacer is added only with the icon, so a title without an icon has no
                // leading gap.
                if (configuration.iconResource != null) {
                    Image(
                        painterResource(id = configuration.iconResource),
                        contentDescription = null // decorative element
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // A null textStyle falls back to the theme's medium 15 style.
                Text(
                    text = configuration.title,
                    color = configuration.foreground,
                    textAlign = TextAlign.Center,
                    style = configuration.textStyle
                        ?: LocalTypography.current.openSansMedium_15_spacing_3_lineHeight_20.composeStyle
                )
            }
        }
    }
}

/**
 * Shows or hides BottomActionButton with animation; visible drives the transition, and
 * fadeAnimationSpec sets the fade after the first appearance and the fade-out speed.
 */
@Composable
fun AnimatedBottomActionButton(
    visible: Boolean,
    onClick: (() -> Unit)?,
    configuration: BottomActionButtonConfiguration,
    modifier: Modifier = Modifier,
    fadeAnimationSpec: FiniteAnimationSpec<Float>? = null,
) {
    // Becomes true once the first enter transition's effect is disposed, and is never reset while
    // this composable stays remembered.
    var firstAppeared by remember { mutableStateOf(false) }
    // Until firstAppeared is true, or whenever no fade spec is given, the button slides up by its
    // own height while fading in over 1000 ms; after that it only fades with fadeAnimationSpec.
    val enter = if (fadeAnimationSpec == null || !firstAppeared) {
        slideIn(
            animationSpec = tween(
                durationMillis = 1000,
                easing = CubicBezierEasing(0.14f, 1f, 0.34f, 1f)
            )
        ) { IntOffset(0, it.height) } + fadeIn(
            animationSpec = tween(
                durationMillis = 1000,
                easing = CubicBezierEasing(0.14f, 1f, 0.34f, 1f)
            )
        )
    } else {
        fadeIn(fadeAnimationSpec)
    }
    // The exit always fades, using the default tween when no spec is given, and slides down by its
    // own height only when slideOutExitAnimation is set; otherwise ExitTransition.None adds
    // nothing.
    val exit = fadeOut(fadeAnimationSpec ?: tween()) + (slideOut(
        animationSpec = tween(
            durationMillis = 1000,
            easing = CubicBezierEasing(0.14f, 1f, 0.34f, 1f)
        )
    ) { IntOffset(0, it.height) }.takeIf { configuration.slideOutExitAnimation } ?: ExitTransition.None)

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit
    ) {
        // This branch is in composition only while the first enter transition runs toward Visible;
        // when that check turns false, the effect leaves composition and its onDispose marks the
        // first appearance done.
        if (!firstAppeared && this.transition.isRunning && this.transition.targetState == EnterExitState.Visible) {
            // if it first time appear transition
            DisposableEffect(key1 = Unit) {
                onDispose {
                    firstAppeared = true
                }
            }
        }
        // The bottom padding sits inside the animated content, so it slides and fades with the
        // button, while the caller's modifier goes to AnimatedVisibility.
        BottomActionButton(onClick, configuration, modifier = Modifier.padding(bottom = 12.dp))
    }
}
