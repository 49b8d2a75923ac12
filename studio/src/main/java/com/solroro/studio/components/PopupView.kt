/*
 * Draws the popup described by a PopupUIState as three layers: a fading half-transparent black
 * scrim, the PopupContainerView with the content, and a fading full-size empty Box. Both the
 * container's cancel action and the back button call hide.
 */
package com.solroro.studio.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.solroro.studio.components.rateApp.AnimationDirection
import com.solroro.studio.components.rateApp.PopupContainerView

@Composable
fun PopupView(uiState: PopupUIState) {
    // Milliseconds, shared by both fades so the scrim and the last layer appear and disappear
    // together.
    val fadeAnimationDuration = 300

    AnimatedVisibility(visible = uiState.visible,
        enter = fadeIn(animationSpec = tween(fadeAnimationDuration)),
        exit = fadeOut(animationSpec = tween(fadeAnimationDuration))) {
        Box(Modifier
            .fillMaxSize()
            .background(color = Color.Black.copy(alpha = 0.5f)))
    }

    PopupContainerView(visible = uiState.visible,
        animationDirection = AnimationDirection.Forward,
        backgroundRes = uiState.background,
        title = uiState.title,
        body = uiState.description,
        buttons = uiState.buttons,
        onCancel = uiState::hide)

    // Emitted after the container, with the same fade as the scrim.
    AnimatedVisibility(visible = uiState.visible,
        enter = fadeIn(animationSpec = tween(fadeAnimationDuration)),
        exit = fadeOut(animationSpec = tween(fadeAnimationDuration))) {
        Box(Modifier.fillMaxSize())
    }

    // Active only while visible, so back presses pass to other handlers once the popup is hidden.
    BackHandler(enabled = uiState.visible) {
        uiState.hide()
    }
}
