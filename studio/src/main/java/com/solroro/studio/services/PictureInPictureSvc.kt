package com.solroro.studio.services

import android.util.Rational
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.components.videoView.Mode

class PictureInPictureSvc {
    /**
     * Backed by Compose state so composables reading the flag recompose when it changes.
     */
    private val pictureInPictureModeEnabledState = mutableStateOf(false)
    var pictureInPictureModeEnabled: Boolean
        get() = pictureInPictureModeEnabledState.value
        set(value) {
            pictureInPictureModeEnabledState.value = value
        }

    /**
     * Starts as a square 1:1 ratio until a caller sets the real one.
     */
    private val aspectRatioState = mutableStateOf(Rational(1, 1))

    var aspectRatio: Rational
        get() = aspectRatioState.value
        set(value) {
            aspectRatioState.value = value
        }

    var creationScreenOpened: Boolean = false

    var mode: Mode = Mode.Hidden

    var playerForceStopCallback: (() -> Unit)? = null

    /**
     * Picture-in-picture is offered only while the creation screen is open and the mode is
     * anything but Hidden.
     */
    val shouldShowPIPMode: Boolean
        get() {
            return creationScreenOpened && mode != Mode.Hidden
        }
}
