/*
 * Shows a full-screen video player on a black background, with a close toolbar, an optional share
 * button and a dimming overlay while a download runs. All state comes from one VideoScreenUIState
 * held by a VideoScreenViewModel built for the given id. VideoView takes its playback and controls
 * state from it, the share button appears only while the controls are hidden, and the overlay
 * follows showDownloadProgressMessage. Share taps, the toolbar close and system back all go out
 * through the state's listener.
 */
package com.solroro.studio.screens.videoScreen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.videoView.ControlsState
import com.solroro.studio.components.videoView.VideoView
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun VideoScreen(videoNavParamsId: VideoScreenNavParams.Id) {
    val uiState = getVideoScreenUIState(id = videoNavParamsId)

    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = Color.Black,
    ) {

        // On each layout pass the view's bounds in its parent are pushed into videoState, so the
        // video's geometry follows the space BaseScreen gives it.
        VideoView(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { layoutCoordinates ->
                    uiState.videoState.updateAvailableScreenRect(layoutCoordinates.boundsInParent())
                    // The same rectangle serves as the maximized rect because the player fills the
                    // whole content area and its mode starts as Maximized.
                    uiState.videoState.updateMaximizedRect(layoutCoordinates.boundsInParent())
                },
            isFillMode = uiState.fillHeight,
            uiState = uiState.videoState,
            videoControlsState = uiState.videoControlsState,
            uri = uiState.videoUri,
            videoLoaded = { _, duration ->
                uiState.videoControlsState.videoLoaded(duration)
            }
        )

        if (uiState.showShareBtn) {
            // Visible only while the playback controls are Invisible, so the share button takes
            // the controls' place instead of sitting on top of them.
            AnimatedVisibility(
                visible = uiState.videoControlsState.controlsVisible == ControlsState.Invisible,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 18.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Image(
                    painter = painterResource(R.drawable.timelapse_editor_share_btn),
                    contentDescription = null,
                    modifier = Modifier
                        .size(44.dp)
                        .noRippleClickable(uiState.listener::onShareBtnClick),
                )
            }
        }
    }

    // Drawn after BaseScreen so the dimmed overlay sits on top of the video and toolbar while the
    // download runs, and takes their taps.
    AnimatedVisibility(
        visible = uiState.showDownloadProgressMessage,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .noRippleClickable {},
            contentAlignment = Alignment.Center,
        ) {
            // Both children are centered in the Box, and a top padding moves each down by half its
            // value: the spinner sits 75dp below the center and the text 25dp below it, so they
            // stack.
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 150.dp),
                color = Color.White,
            )
            Text(
                text = "Preparing the Highlight Video...",
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 50.dp, start = 8.dp, end = 8.dp),
            )
        }
    }
    
    // System back calls the same onCloseBtn as the toolbar's close item, so both exits act alike.
    BackHandler { uiState.listener.onCloseBtn() }
}

@Composable
fun getVideoScreenUIState(id: VideoScreenNavParams.Id): VideoScreenUIState {
    // viewModel() runs this factory only when no VideoScreenViewModel exists yet for the current
    // owner, so the id is read once, at creation.
    val viewModel: VideoScreenViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                VideoScreenViewModel(id) as T
        }
    )
    // The state lives on the ViewModel, so it outlasts recompositions and configuration changes.
    return viewModel.uiState
}
