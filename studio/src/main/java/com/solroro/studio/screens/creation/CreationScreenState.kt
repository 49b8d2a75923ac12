/*
 * Holds the Compose state for the creation screen and ties the video player's mode to its floating
 * controls. A single `videoMode` state object is passed to both `VideoControlsState` and
 * `VideoState`, so a mode change made anywhere is seen by both. The controls call back into the
 * private handlers here. Those handlers lift the minimized video above the button bar when the
 * controls appear, lower it again when they hide, hide the video when playback ends, and pass
 * maximize requests to the `Listener`. The derived values read other snapshot state, so Compose
 * recomputes them when their inputs change.
 */
package com.solroro.studio.screens.creation

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.videoView.ControlsState
import com.solroro.studio.components.videoView.Mode
import com.solroro.studio.components.videoView.VideoControlsState
import com.solroro.studio.components.videoView.VideoState
import com.solroro.studio.components.videoView.creationVideoControlsMinimizedHeight
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.screens.creation.components.creationBottomBarHeight
import com.solroro.studio.services.PictureInPictureSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.VideoControlsHelperSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.toPx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CreationScreenState(val listener: Listener) : KoinComponent {
    private val analyticsSvc: AnalyticsSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val videoControlsHelperSvc: VideoControlsHelperSvc by inject()
    private val pictureInPictureSvc: PictureInPictureSvc by inject()

    var isLive by mutableStateOf(false)
    var videoMode = mutableStateOf(Mode.Maximized)
    var creationBottomBarVisible by mutableStateOf(true)
    var toolBarVisible by mutableStateOf(true)
    var showVideoProcessingSpinner by mutableStateOf(false)
    var animateVideoRotateButtonToggle by mutableStateOf(false)
    var showVideoRotateButton by mutableStateOf(false)
    /**
     * Set once per instance from the wall-clock milliseconds at construction, so every read
     * returns the same value.
     */
    val sessionId = "${System.currentTimeMillis()}"

    var screenBounds: Rect = Rect.Zero
    var handleLifeCycle by mutableStateOf(true)
    var videoLoaded by mutableStateOf(false)

    var initialOutlineTransform by mutableStateOf<ProjectDomainModel.ImageTransformation?>(null)
    var initialDumbModeTransform by mutableStateOf<ProjectDomainModel.ImageTransformation?>(null)

    var wasRecordingStartedAtLeastOneTime by mutableStateOf(false)

    /**
     * This must be built before `videoState`, which takes it as an argument. Both are given the
     * same `videoMode` instance rather than a copy of its value.
     */
    var videoControlsState =
            VideoControlsState(
                    mode = videoMode,
                    onMaximizeClick = ::onVideoMaximizeClick,
                    onStopClick = ::onStopClick,
                    onMinimizedControlsShow = ::onMinimizedControlsShow,
                    onMinimizedControlsHide = ::onMinimizedControlsHide,
                    onVideoEnded = ::videoEnded
            )
    var videoState: VideoState = VideoState(videoMode, videoControlsState)

    var experience by mutableStateOf<ExperienceDomainModel?>(null)
    /**
     * This is a plain getter, not derived state, so it is evaluated on every read. Any single
     * false condition hides the button; for example, showing subtitles hides it even when the
     * video is maximized and skippable.
     */
    val skipIntroButtonVisible: Boolean
        get() =
                loadingState == LoadingState.Hidden &&
                        videoControlsState.controlsVisible == ControlsState.Invisible &&
                        videoMode.value == Mode.Maximized &&
                        videoControlsState.canSkipIntro.value &&
                        !this.isLive &&
                        !videoControlsHelperSvc.subtitlesVisible
    /**
     * Strictly greater than 0.8, so a seek bar position of 0.8 gives false and 0.81 gives true.
     */
    var projectCompleted = derivedStateOf {
        videoControlsState.videoSeekBarPosition.value > 0.8
    }
    var selectedPageIndex by mutableIntStateOf(0)

    var loadingState by mutableStateOf<LoadingState>(LoadingState.VisibleDimming(Color.Black))
    var isTimelapseSavingInProgress by mutableStateOf(false)

    /**
     * The tabs are in the fixed order Studio, Artwork, Trace, Space, and each starts with its flag
     * set to false.
     */
    val creationTabs =
            mutableListOf<CreationScreenTab>(
                    CreationScreenTab(ExperienceDomainModel.CreationTab.Studio, false, 1.08f), // Studio
                    CreationScreenTab(
                            ExperienceDomainModel.CreationTab.Artwork,
                            false,
                            1.26f
                    ),
                    CreationScreenTab(
                            ExperienceDomainModel.CreationTab.Trace,
                            false,
                            1f
                    ), // Trace
                    CreationScreenTab(ExperienceDomainModel.CreationTab.Space, false, 1.05f), // Space
            )

    /**
     * Wrapped in `derivedStateOf` so that `onMinimizedControlsShow` and any composable reading it
     * see the current editor visibility. Without the editor or cropper it clears the bottom bar
     * plus a 12dp gap.
     */
    val minimizedControlsBottomPadding =
            derivedStateOf {
                if (listener.photoEditorAndImageCropperVisibility
                                .value
                ) { // Photo Editor or Image Cropper is visible on top
                    22.dp
                } else {
                    creationBottomBarHeight + 12.dp
                }
            }

    fun setShouldShowMinimizedControls(value: Boolean) {
        videoControlsState.shouldShowMinimizedControls = value
    }

    /**
     * Hides the video instead of only stopping it, then tells the user through a snackbar how to
     * resume.
     */
    private fun onStopClick() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_creation.btn_hide_creation_floating_video())
        hideVideo()
        snackBarSvc.showSnackBar(getLocalized("CreationResumeVideoSnackbarMessage"), SnackbarPosition.High)
    }

    /**
     * This only asks the listener for tab 0 and never changes `videoMode` itself. While the editor
     * or cropper is showing, the click is ignored.
     */
    private fun onVideoMaximizeClick() {
        if (listener.photoEditorAndImageCropperVisibility
                        .value
        ) // Editor or Cropper is already opened
        return
        listener.onTabChange(0)
    }

    /**
     * All values are in pixels. For example, a screen bottom of 2000, padding of 100 and controls
     * height of 150 give a bar top of 1750. `videoTopOffset` is the top position that puts the
     * video, including its zoom offset, 12dp above the bar. The video moves only if it overlaps
     * the bar and the new top stays at or below `topBound`.
     */
    private fun onMinimizedControlsShow() {
        val buttonBarTop =
                screenBounds.bottom - minimizedControlsBottomPadding.value.toPx() -
                        creationVideoControlsMinimizedHeight.toPx()
        val videoBottom = videoState.videoBottom
        val videoTopOffset =
                buttonBarTop - videoState.contentSize.height -
                        videoState.zoomHeightOffset -
                        12.dp.toPx()

        // Buttons are on top of video
        if (videoBottom > buttonBarTop && videoTopOffset >= videoState.topBound) {
            videoState.moveMinimizedVideo(
                    Offset(videoState.contentOffset.x, videoTopOffset)
            )
        }
    }

    /**
     * Undoes the upward shift by subtracting the recorded offset, but only while minimized and
     * when `shouldMoveVideoBack` holds. The moved flag is cleared in every case so that a later
     * show starts fresh.
     */
    private fun onMinimizedControlsHide() {

        if (videoState.shouldMoveVideoBack && videoMode.value == Mode.Minimized) {
            val videoX = videoState.contentOffset.x
            val videoY = videoState.contentOffset.y - videoState.videoMovedByControlsOffsetY
            videoState.moveMinimizedVideo(Offset(videoX, videoY))
        }
        videoState.wasVideoMovedByControls = false
    }

    /**
     * A video that ends while maximized stays visible; only a minimized one is hidden.
     */
    private fun videoEnded() {
        if (videoMode.value == Mode.Minimized) {
            hideVideo()
        }
    }

    /**
     * Copies the current position into the playback position and seeks there, so a resumed video
     * continues from the same point. If the controller has no `seekTo`, the seek is skipped.
     */
    fun hideVideo() {
        videoMode.value = Mode.Hidden
        pictureInPictureSvc.setMode(videoMode.value)
        videoControlsState.videoPlaybackPosition.value =
                videoControlsState.currentVideoPosition
        videoControlsState.controller.seekTo?.invoke(videoControlsState.currentVideoPosition)
    }

    /**
     * Implemented by the screen's owner to switch tabs and to report whether the photo editor or
     * image cropper is on top.
     */
    interface Listener {
        fun onTabChange(index: Int)
        val photoEditorAndImageCropperVisibility: State<Boolean>
    }
}
