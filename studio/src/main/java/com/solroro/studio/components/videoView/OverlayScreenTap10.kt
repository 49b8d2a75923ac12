/*
 * Wraps the state's onScreenTap call as a no-argument callback, returning whatever it returns.
 */
package com.solroro.studio.components.videoView

private class OverlayScreenTap10(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() = state.onScreenTap()
}
