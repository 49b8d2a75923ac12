/*
 * Holds picture-in-picture settings. The enabled flag and aspect ratio live in Compose state, so
 * reading them during composition recomposes the UI when they change. The creation-screen flag,
 * player mode and force-stop callback are plain fields that are read only on demand.
 */
package com.solroro.studio.services

import android.util.Rational
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.components.videoView.Mode

class PictureInPictureSvc {
    private val pictureInPictureModeEnabledState = mutableStateOf(false)
    val pictureInPictureModeEnabled: Boolean
        get() = pictureInPictureModeEnabledState.value
    fun setPictureInPictureModeEnabled(value: Boolean) {
        pictureInPictureModeEnabledState.value = value
    }

    /**
     * Starts at 1:1 until setAspectRatio replaces it.
     */
    private val aspectRatioState = mutableStateOf(Rational(1, 1))

    val aspectRatio: Rational
        get() = aspectRatioState.value
    fun setAspectRatio(value: Rational) {
        aspectRatioState.value = value
    }

    var creationScreenOpened: Boolean = false
        private set
    fun setCreationScreenOpened(value: Boolean) { creationScreenOpened = value }

    var mode: Mode = Mode.Hidden
        private set
    fun setMode(value: Mode) { mode = value }

    var playerForceStopCallback: (() -> Unit)? = null
        private set
    fun setPlayerForceStopCallback(value: (() -> Unit)?) { playerForceStopCallback = value }

    /**
     * This value is not observable. It is true only when the creation screen is open and the mode
     * is anything but Hidden, so an open screen with Hidden gives false.
     */
    val shouldShowPIPMode: Boolean
        get() {
            return creationScreenOpened && mode != Mode.Hidden
        }
}
