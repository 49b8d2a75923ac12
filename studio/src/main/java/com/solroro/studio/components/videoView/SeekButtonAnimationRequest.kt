/*
 * Lists the show and hide requests a seek button animation can receive.
 */
package com.solroro.studio.components.videoView

enum class SeekButtonAnimationRequest {
    HideFast,
    ShowFast,
    ShowLong,
    HideLong,
    HideRippleLong,
    HideWithoutAnimation,
    HideRippleWithoutAnimation,
}
