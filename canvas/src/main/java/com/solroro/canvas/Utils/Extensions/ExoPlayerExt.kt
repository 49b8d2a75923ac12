package com.solroro.canvas.Utils.Extensions

import com.solroro.canvas.Utils.Utils
import com.google.android.exoplayer2.ExoPlayer

/**
 * Starts playback 250 ms later on the shared Utils.playersHandler, applying the current mute
 * setting at that moment. Every play or pause first clears everything still pending on that
 * handler.
 */
fun ExoPlayer.play() {
    Utils.playersHandler.removeCallbacksAndMessages(null)

    Utils.playersHandler.postDelayed({
        if (Utils.shouldPlayerMute()) {
            this.audioComponent?.volume = 0f
        } else {
            this.audioComponent?.volume = 1f
        }
        this.playWhenReady = true
    }, 250)
}

fun ExoPlayer.pause() {
    Utils.playersHandler.removeCallbacksAndMessages(null)

    this.playWhenReady = false
}
