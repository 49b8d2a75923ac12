package com.solroro.studio.services

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shares the video player's controls and subtitles visibility with the screens around the player.
 */
class VideoControlsHelperSvc {
    var videoControlsVisible by mutableStateOf(false)
    var subtitlesVisible by mutableStateOf(false)
}
