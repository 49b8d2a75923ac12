/*
 * Draws a play/pause toggle as two stacked images whose alpha and scale come from four
 * Animatables, so one icon shows at a time. The starting icon is set once by snapping values. Each
 * click pops the incoming icon in by scaling it from 0 to 1 while the outgoing one fades out, with
 * both animations launched on the remembered scope, and then calls onPlayPauseClick. The click
 * branch reads isPlaying to decide which icon to reveal.
 */
package com.solroro.studio.components.videoView

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import com.solroro.studio.R
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import kotlinx.coroutines.launch

@Composable
fun PlayPauseButton(
    modifier: Modifier,
    isLarge: Boolean,
    isPlaying: Boolean,
    onPlayPauseClick: (() -> Unit)
) {

    val scope = rememberCoroutineScope()

    // Play starts hidden and pause visible; the LaunchedEffect below corrects this to match
    // isPlaying on first composition.
    val btnPlayAlpha = remember { Animatable(0F) }
    val btnPauseAlpha = remember { Animatable(1F) }

    val btnPlayScale = remember { Animatable(0F) }
    val btnPauseScale = remember { Animatable(1F) }

    // Both specs last 250 ms, so the fade-out and the scale-in finish together.
    val alphaAnimationSpec = tween<Float>(
        durationMillis = 250,
        easing = LinearEasing
    )

    val scaleAnimationSpec = tween<Float>(
        durationMillis = 250,
        easing = LinearOutSlowInEasing
    )

    // Show the icon matching the initial play state once, without animation.
    LaunchedEffect(key1 = null) {
        // Only the visible icon's scale is set here, because each click snaps the incoming icon's
        // scale to 0 before animating it.
        if (isPlaying) {
            btnPauseAlpha.snapTo(1F)
            btnPauseScale.snapTo(1F)
            btnPlayAlpha.snapTo(0F)
        } else {
            btnPlayAlpha.snapTo(1F)
            btnPlayScale.snapTo(1F)
            btnPauseAlpha.snapTo(0F)
        }
    }

    Box(
        modifier = modifier
            .noRippleClickable {
                // While playing, the pause icon is showing, so the click reveals play: its alpha
                // snaps to 1 and it grows over 250 ms, while pause fades out in a parallel
                // coroutine.
                if (isPlaying) {
                    scope.launch {
                        btnPlayAlpha.snapTo(1F)
                        btnPlayScale.snapTo(0F)
                        btnPlayScale.animateTo(1F, scaleAnimationSpec)
                    }
                    scope.launch {
                        btnPauseAlpha.animateTo(0F, alphaAnimationSpec)
                    }
                } else {
                    scope.launch {
                        btnPauseAlpha.snapTo(1F)
                        btnPauseScale.snapTo(0F)
                        btnPauseScale.animateTo(1F, scaleAnimationSpec)
                    }

                    scope.launch {
                        btnPlayAlpha.animateTo(0F, alphaAnimationSpec)
                    }
                }
                // Runs right away rather than after the animations, since launch returns without
                // waiting.
                onPlayPauseClick()
            },
        contentAlignment = Alignment.Center
    ) {

        Image(
            painter = painterResource(id = if (isLarge) R.drawable.pause_btn_big else R.drawable.pause_btn_small),
            contentDescription = null,
            modifier = Modifier
                .alpha(btnPauseAlpha.value)
                .scale(btnPauseScale.value)
        )


        // Play is declared after pause, so it draws on top in the Box; both images stay composed
        // and only alpha hides one.
        Image(
            painter = painterResource(id = if (isLarge) R.drawable.play_btn_big else R.drawable.play_btn_small),
            contentDescription = null,
            modifier = Modifier
                .alpha(btnPlayAlpha.value)
                .scale(btnPlayScale.value)
        )
    }
}
