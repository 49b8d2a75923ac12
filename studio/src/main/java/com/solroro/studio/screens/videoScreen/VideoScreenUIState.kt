/*
 * Holds the video screen's fixed options and observable state, and wires them into the player
 * components, routing toolbar close and video end to the Listener.
 */
package com.solroro.studio.screens.videoScreen

import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.videoView.Mode
import com.solroro.studio.components.videoView.VideoControlsState
import com.solroro.studio.components.videoView.VideoState

class VideoScreenUIState(
    val videoUri: Uri?,
    val listener: Listener,
    val fillHeight: Boolean,
    val showShareBtn: Boolean,
    val downloadBeforeShare: Boolean,
    val loop: Boolean,
) {

    /**
     * Backed by Compose state, so setting it recomposes VideoScreen and fades the download overlay
     * in or out.
     */
    var showDownloadProgressMessage by mutableStateOf(false)

    val toolbarConfig =
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.close(listener::onCloseBtn),
        )

    /**
     * The single mode shared by videoControlsState and videoState; it is read-only State and
     * starts as Maximized, so this class never changes it.
     */
    private val videoMode: State<Mode> = mutableStateOf(Mode.Maximized)
    var videoControlsState = VideoControlsState(
        mode = videoMode,
        onMaximizeClick = {},
        onStopClick = {},
        onVideoEnded = listener::onVideoEnded,
    )

    val videoState = VideoState(
        mode = videoMode,
        controlsState = videoControlsState,
    )

    interface Listener {
        fun onCloseBtn()
        fun onVideoEnded()
        fun onShareBtnClick()
    }
}
