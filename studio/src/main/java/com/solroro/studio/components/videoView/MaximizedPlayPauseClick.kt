/*
 * Wraps the state's onPlayPauseClick call as a reusable no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class MaximizedPlayPauseClick(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() { state.onPlayPauseClick() }
}
