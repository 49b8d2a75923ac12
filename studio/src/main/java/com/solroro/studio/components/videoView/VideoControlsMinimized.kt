/*
 * Draws a compact playback bar and wires each tap to a handler on the given VideoControlsState,
 * which also supplies the playing flag, the position text, its style and its width. Left to right
 * the bar holds play/pause, stop, the position text, two seek buttons and full screen, separated
 * by fixed spacers. Every button except play/pause is a MinimizedControlsButton, which plays its
 * own flash on tap and calls its callback at once. The bar also takes taps on its own background
 * so they do not reach what lies underneath.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.toDp

import kotlinx.coroutines.launch

/**
 * Height of the bar only; bottomPadding is applied before it in the modifier chain, so the full
 * footprint is this height plus that padding.
 */
val creationVideoControlsMinimizedHeight = 56.dp

@Composable
fun VideoControlsMinimized(modifier: Modifier, bottomPadding: Dp, uiState: VideoControlsState) {
    // Sizes are stored as plain floats and turned into dp at each use. Summed, the fixed pieces
    // give 6+44+2+44+5+5+50+3+50+2+44+6 = 261dp, so the bar is 261dp plus the position text width.
    val leftPadding = 6f;
    val buttonSize = 44f;
    val imageSize = 36f;
    val constraintLayout_horizontalPadding = 6f;
    val imageToStopButtonMargin = 2f;
    val timeTextLeftPadding = 5f;
    val seekButtonsWidth = 50f;
    val seekButtonsHeight = 34f;
    val seekButtonsCornerRadius = 15f;
    val seekButtonsSpacing = 3f;
    val stopButtonToFullScreenButtonMargin = 2f;

    // Padding comes first, so the shadow and background cover only the 56dp bar above it. With a
    // 6dp elevation, shadow also clips what follows to the 67dp rounded shape, so the background
    // takes the rounded outline rather than a rectangle.
    Row(
        modifier = modifier
            .padding(bottom = bottomPadding)
            .height(creationVideoControlsMinimizedHeight)
            .shadow(elevation = constraintLayout_horizontalPadding.dp, shape = RoundedCornerShape(67.dp))
            .background(color = AppColor.contrastForeground1)
            // Consumes taps on the panel background without a ripple.
            .composed {
                // The interaction source is remembered inside composed, so each use of the
                // modifier gets its own stable instance; indication = null removes the ripple.
                clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(leftPadding.dp))
        PlayPauseButton(
            Modifier.size(buttonSize.dp),
            isLarge = false,
            isPlaying = uiState.isPlaying.value,
            onPlayPauseClick = uiState::onPlayPauseClick
        )
        Spacer(Modifier.width(imageToStopButtonMargin.dp))
        MinimizedControlsButton(
            resId = R.drawable.controls_stop,
            buttonSize = DpSize(buttonSize.dp, buttonSize.dp),
            imageSize = DpSize(imageSize.dp, imageSize.dp),
            foregroundShape = CircleShape,
            onClick = uiState::onStopClick
        )
        Spacer(Modifier.width(timeTextLeftPadding.dp))
        // The text gets a fixed width from videoPositionTextWidth, so a position string that grows
        // or shrinks does not shift the buttons to its right.
        UI.TextView(
            text = uiState.videoPositionString.value,
            modifier = Modifier
                .width(uiState.videoPositionTextWidth.toDp())
                .align(Alignment.CenterVertically),
            style = uiState.videoPositionTextStyle,
            color = Color.White,
            align = TextAlign.Center
        )

        Spacer(Modifier.width(timeTextLeftPadding.dp))

        // The seek buttons' hit area is 50dp wide, but the image box is 44x34. isButton = true is
        // passed to the same handlers used for the quick-seek zones.
        MinimizedControlsButton(
            resId = R.drawable.minus_10_s_panel,
            buttonSize = DpSize(seekButtonsWidth.dp, buttonSize.dp),
            imageSize = DpSize(buttonSize.dp, seekButtonsHeight.dp),
            foregroundShape = RoundedCornerShape(seekButtonsCornerRadius.dp),
            onClick = { uiState.onQuickSeekZoneLeftClick(isButton = true) }
        )
        Spacer(Modifier.width(seekButtonsSpacing.dp))
        MinimizedControlsButton(
            resId = R.drawable.plus_10_s_panel,
            buttonSize = DpSize(seekButtonsWidth.dp, buttonSize.dp),
            imageSize = DpSize(buttonSize.dp,seekButtonsHeight.dp),
            foregroundShape = RoundedCornerShape(seekButtonsCornerRadius.dp),
            onClick = { uiState.onQuickSeekZoneRightClick(isButton = true) }
        )

        // Here size is used instead of width, which makes a 2dp square; inside a Row only its
        // width adds spacing.
        Spacer(modifier = Modifier.size(stopButtonToFullScreenButtonMargin.dp))

        MinimizedControlsButton(
            resId = R.drawable.controls_full_screen,
            buttonSize = DpSize(buttonSize.dp, buttonSize.dp),
            imageSize = DpSize(imageSize.dp, imageSize.dp),
            foregroundShape = CircleShape,
            onClick = { uiState.onMaximizeClick() }
        )
        Spacer(Modifier.width(leftPadding.dp))
    }
}

/**
 * Draws a tap area of buttonSize with a centered box of imageSize inside it. That inner box stacks
 * the image and a tinted overlay. For a seek button the hit area is 50x44 while the image and
 * overlay are 44x34.
 */
@Composable
fun MinimizedControlsButton(
    resId: Int,
    buttonSize: DpSize,
    imageSize: DpSize,
    foregroundShape: Shape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This scope belongs to the composition, so a running flash is cancelled when the button
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Starts at 0, so the overlay stays invisible until the first tap. A new animateTo cancels the
    // one still running, so rapid taps restart the flash from the current alpha.
    val buttonForegroundAlpha = remember { Animatable(0f) }

    Box(modifier = modifier
        .size(buttonSize)
        .composed {
            clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    // Briefly flash the foreground overlay as press feedback.
                    scope.launch {
                        // Fades up to 0.75 in 100ms, then back to 0 in 200ms, about 300ms in all.
                        buttonForegroundAlpha.animateTo(0.75f, tween(100))
                        buttonForegroundAlpha.animateTo(0f, tween(200))
                    }
                    onClick()
                }
            )
        }
    ) {
        Box(modifier = Modifier
            .size(imageSize)
            .align(Alignment.Center)
        ) {
            Image(
                painter = painterResource(id = resId),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center)
            )
            // Declared after the Image, so it draws on top of it; clip limits the tint to
            // foregroundShape inside the imageSize box.
            Box(
                modifier = Modifier
                    .alpha(buttonForegroundAlpha.value)
                    .clip(foregroundShape)
                    .fillMaxSize()
                    .background(color = AppTheme.colors.videoControlsMinimizedBtnForeground)
            )
        }
    }
}
