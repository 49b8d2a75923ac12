/*
 * Wraps the same onScreenTap call as a separate no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class OverlayScreenTap6(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() = state.onScreenTap()
}
