/*
 * Holds the Compose-observable state of the timelapse preview screen and sends user actions back
 * through its Listener. Each var backed by mutableStateOf triggers recomposition when written, so
 * the view model writes these fields and the UI reads them. The video state and its controls state
 * are both built from one shared videoMode State, so they read the same mode.
 */
package com.solroro.studio.screens.timelapses.components.timelapsePreview

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Size
import com.solroro.studio.components.videoView.ControlsState
import com.solroro.studio.components.videoView.Mode
import com.solroro.studio.components.videoView.VideoControlsState
import com.solroro.studio.components.videoView.VideoState
import com.solroro.studio.screens.timelapses.components.musicSelectorView.MusicFileItem

class TimelapsePreviewState(
    val visible: Boolean = false,
    private val videoMode: State<Mode> = mutableStateOf(Mode.Maximized),
    var videoControlsState: VideoControlsState = VideoControlsState(videoMode, false, false, {}, {}),
    val videoState: VideoState = VideoState(videoMode, videoControlsState),
    val listener: Listener
) {
    var showLoading: Boolean by mutableStateOf(true)
    var showProcessingSpinner: Boolean by mutableStateOf(false)
    var muteVideo: Boolean by mutableStateOf(false)
    var musicSelectorVisible: Boolean by mutableStateOf(false)
    var finalFrameScreenVisible: Boolean by mutableStateOf(false)
    var revertButtonVisible: Boolean by mutableStateOf(false)
    var canPostToSpaces: Boolean by mutableStateOf(false)
    val musicItems: SnapshotStateList<MusicFileItem> = mutableStateListOf<MusicFileItem>()
    // Index into musicItems. The mute entry is always the last one, so its index is
    // musicItems.size - 1.
    var currentMusicSelectedItem: Int by mutableIntStateOf(0)
    // Recomputed when any state it reads changes. It is true only once both loaders have finished
    // and the controls are hidden.
    val controlsInvisible by derivedStateOf {
        !showLoading &&
            !videoControlsState.showLoading &&
            videoControlsState.controlsVisible == ControlsState.Invisible
    }

    // Set to null while a new video is being built, then set to the output file's Uri once that
    // file is ready.
    var videoUrl: Uri? by mutableStateOf(null)

    interface Listener {
        fun onBackPress()
        fun onShareBtnClick()
        fun onPostToSpacesBtnClick()
        fun onMusicBtnClick()
        fun onRevertBtnClick()
        fun onMusicItemSelected(index: Int)
        fun onScreenVisible()
        fun onVideoLoaded(size: Size, videoDuration: Long)
        fun onRemoveClick()
        fun onCameraBtnClick()
        fun onFinalFrameViewResult(bitmap: Bitmap?, forceDefaultFinalFrame: Boolean = false)
    }
}
