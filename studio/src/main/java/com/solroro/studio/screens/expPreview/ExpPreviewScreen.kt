/*
 * Shows an experience's preview video filling the screen inside BaseScreen, with a top gradient
 * and a start button drawn over it. Every input comes from ExpPreviewUIState: its videoState
 * receives layout bounds, its controlsInvisible flag drives both overlays with the shared controls
 * animation spec, and user actions go to its listener.
 */
package com.solroro.studio.screens.expPreview

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import com.solroro.studio.R
import com.solroro.studio.components.AnimatedBottomActionButton
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.videoView.VideoView
import com.solroro.studio.components.videoView.controlsAppearAnimationSpec
import com.solroro.studio.theme.LocalColors

@Composable
fun ExpPreviewScreen(uiState: ExpPreviewUIState) = with(uiState) {
    BaseScreen(
        config = toolbarConfig,
        backgroundColor = LocalColors.current.expPreviewBackgroundColor,
    ) {
        // Controls stay allowed and full screen is disabled; a finished load is reported to the
        // listener.
        VideoView(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // Each layout pass gives videoState the same bounds as both the available rect
                    // and the maximized rect, so the two always match on this screen.
                    videoState.updateAvailableScreenRect(it.boundsInParent())
                    videoState.updateMaximizedRect(it.boundsInParent())
                },
            uiState = videoState,
            videoControlsState = videoControlsState,
            uri = videoUrl,
            hideControls = false,
            isLandscape = uiState.videoState.isVideoLandscape,
            videoLoaded = listener::onVideoLoaded,
        )

        // The gradient is shown only while controlsInvisible is true, drawn at 20% opacity in the
        // top-end corner.
        AnimatedVisibility(
            visible = controlsInvisible,
            modifier = Modifier.align(Alignment.TopEnd),
            enter = fadeIn(controlsAppearAnimationSpec),
            exit = fadeOut(controlsAppearAnimationSpec),
        ) {
            Image(
                painter = painterResource(id = R.drawable.exp_preview_top_gradient),
                contentDescription = null,
                modifier = Modifier.alpha(0.2f),
            )
        }

        // Animates from controlsInvisible with the same spec as the gradient, sits above the
        // navigation bar at the small width, and starts the experience on click.
        AnimatedBottomActionButton(
            visible = controlsInvisible,
            onClick = listener::onStartExperienceClick,
            configuration = BottomActionButtonConfiguration.startExperience,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .width(BottomActionButtonConfiguration.smallButtonWidth),
            fadeAnimationSpec = controlsAppearAnimationSpec,
        )
    }
}
