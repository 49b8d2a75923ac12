/*
 * Shows a recorded timelapse as a full-screen video in Jetpack Compose, with editing controls and
 * separate layers for choosing music, choosing a final frame and showing a processing spinner. All
 * data comes from the one UI state object returned by getTimelapsePreviewUIState, and the screen's
 * callbacks are method references on that state's listener. Boolean flags on the state decide
 * which layer and which toolbar items are visible. VideoEditorControls only lays out buttons and
 * forwards their clicks to the callbacks it is given.
 */
package com.solroro.studio.screens.timelapses.components.timelapsePreview

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.videoView.VideoView
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.screens.timelapses.components.finalFrameView.FinalFrameView
import com.solroro.studio.screens.timelapses.components.musicSelectorView.MusicSelectorView
import com.solroro.studio.solroroApp.components.SpinnerAnimation
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.BasicRoundedButton
import com.solroro.studio.ui.UI
import com.solroro.studio.ui.UI.Spacer
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun TimelapsePreviewScreen(
    timelapseId: String
) {
    // The raw string id is wrapped in TimelapseId before the state lookup; every flag, URL and
    // callback used below is read from this one object.
    val timelapsePreviewUIState = getTimelapsePreviewUIState(TimelapseId(timelapseId))
    val listener = timelapsePreviewUIState.listener

    // Screen visibility is passed to the listener through the shared lifecycle analytics helper.
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = listener::onScreenVisible
    )

    // While the music selector is open, the toolbar has no items, so the selector's onBackPress is
    // the only exit wired here. Otherwise close is at the start. Remove and help appear only when
    // controlsInvisible is true, which is the same condition that shows the editor controls below.
    BaseScreen(
        config = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItems = if (timelapsePreviewUIState.musicSelectorVisible) emptyList() else listOf(ToolbarItemConfig.close()),
            endItems = if (!timelapsePreviewUIState.musicSelectorVisible && timelapsePreviewUIState.controlsInvisible) listOf(ToolbarItemConfig.remove(listener::onRemoveClick), ToolbarItemConfig.help) else emptyList()
        ),
        backgroundColor = AppColor.backgroundMain
    ) {

        VideoView(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    val rect = coordinates.boundsInParent()
                    // The same bounds are written as both the available rect and the maximized
                    // rect. Because this runs whenever the layout coordinates change, both rects
                    // follow any resize of the video area.
                    timelapsePreviewUIState.videoState.updateAvailableScreenRect(rect)
                    timelapsePreviewUIState.videoState.updateMaximizedRect(rect)
                },
            false,
            timelapsePreviewUIState.videoState,
            timelapsePreviewUIState.videoControlsState,
            timelapsePreviewUIState.videoUrl,
            muteVideo = timelapsePreviewUIState.muteVideo,
            videoLoaded = listener::onVideoLoaded,
        )

        // Controls fade in only when the music selector is closed and controlsInvisible is true.
        // Modifier.align pins them to the bottom centre of BaseScreen's content box.
        AnimatedVisibility(
            visible = !timelapsePreviewUIState.musicSelectorVisible && timelapsePreviewUIState.controlsInvisible,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            VideoEditorControls(
                modifier = Modifier,
                onPostToSpacesBtnClick = listener::onPostToSpacesBtnClick,
                onMusicBtnClick = listener::onMusicBtnClick,
                onCameraBtnClick = listener::onCameraBtnClick,
                onShareBtnClick = listener::onShareBtnClick,
                onRevertButtonClick = listener::onRevertBtnClick,
                revertButtonVisible = timelapsePreviewUIState.revertButtonVisible,
            )
        }

    }

    // The music selector highlights the item at currentMusicSelectedItem, and it reports a new
    // choice back through onMusicItemSelected.
    AnimatedVisibility(
        visible = timelapsePreviewUIState.musicSelectorVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        MusicSelectorView(
            items = timelapsePreviewUIState.musicItems,
            selectedItemIndex = timelapsePreviewUIState.currentMusicSelectedItem,
            onItemSelected = listener::onMusicItemSelected,
            onBackPress = listener::onBackPress
        )
    }

    AnimatedVisibility(
        visible = timelapsePreviewUIState.finalFrameScreenVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // onContinue passes the view's result value on to onFinalFrameViewResult unchanged.
        // Cancelling goes through the same onBackPress used by the music selector.
        FinalFrameView(
            onContinue = {
                listener.onFinalFrameViewResult(it)
            },
            onCancel = listener::onBackPress,
        )
    }

    AnimatedVisibility(
        visible = timelapsePreviewUIState.showProcessingSpinner,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The spinner layer covers the whole area with the overlay colour at 0.32 alpha. It is
        // given an empty click handler so that taps land on the overlay while processing runs.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = AppColor.playerOverlay.copy(0.32f))
                .noRippleClickable({}),
            contentAlignment = Alignment.Center,
            content = {
                SpinnerAnimation()
            }
        )
    }

}

/**
 * The panel is stateless: each button only invokes the lambda passed in, and the caller decides
 * its effect and whether revert appears.
 */
@Composable
fun VideoEditorControls(
    modifier: Modifier,
    onMusicBtnClick: () -> Unit,
    onCameraBtnClick: () -> Unit,
    onShareBtnClick: () -> Unit,
    onPostToSpacesBtnClick: () -> Unit,
    revertButtonVisible: Boolean,
    onRevertButtonClick: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The revert icon and its trailing 20.dp spacer are added or skipped together. When
            // revert is hidden, music becomes the first icon with no leading gap.
            if (revertButtonVisible) {
                Image(
                    painter = painterResource(R.drawable.timelapse_editor_revert_btn),
                    contentDescription = null,
                    modifier = Modifier
                        .size(44.dp)
                        .noRippleClickable(onRevertButtonClick)
                )
                Spacer(20.dp)
            }

            // Each icon is 44.dp square and uses a ripple-free click, matching the other icon
            // buttons.
            Image(
                painter = painterResource(R.drawable.timelapse_editor_music_btn),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .noRippleClickable(onMusicBtnClick)
            )
            Spacer(20.dp)

            Image(
                painter = painterResource(R.drawable.timelapse_editor_camera_btn),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .noRippleClickable(onCameraBtnClick)
            )
        }

        // A 42.dp gap separates the icon row from the post and share row.
        Spacer(42.dp)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // The label is resolved by looking up this key with getLocalized. The 22.dp horizontal
            // padding sets the button's width around that text.
            UI.Button.BasicRoundedButton(
                text = "FinalVideoEditorPostToSpacesButton".getLocalized(),
                background = AppColor.accent2,
                foreground = AppColor.contrastForeground1,
                action = onPostToSpacesBtnClick,
                values = PaddingValues(horizontal = 22.dp)
            )

            // A 10.dp gap separates the post button from the share icon.
            Spacer(10.dp)
            Image(
                painter = painterResource(R.drawable.timelapse_editor_share_btn),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .noRippleClickable(onShareBtnClick)
            )
        }
        // This trailing 14.dp spacer keeps the second row off the bottom edge, because the column
        // is bottom-aligned by its caller.
        Spacer(14.dp)

    }
}
