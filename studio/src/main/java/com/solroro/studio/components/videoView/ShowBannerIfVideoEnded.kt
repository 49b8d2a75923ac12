/*
 * Calls the optional banner callback only when the video has ended and is not live. A null
 * callback is skipped.
 */
package com.solroro.studio.components.videoView

internal fun showBannerIfVideoEnded(videoControlsState: VideoControlsState, bannerShowed: (() -> Unit)?) {
    if(videoControlsState.videoEnded && !videoControlsState.isLive) {
      bannerShowed?.invoke()
    }
}
