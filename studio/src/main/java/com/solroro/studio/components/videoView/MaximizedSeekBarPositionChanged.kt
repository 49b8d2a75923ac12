/*
 * Forwards each Float the callback receives unchanged to the state's seekBarPositionChanged.
 */
package com.solroro.studio.components.videoView

private class MaximizedSeekBarPositionChanged(
    private val state: VideoControlsState,
) : (Float) -> Unit {
    override fun invoke(value: Float) { state.seekBarPositionChanged(value) }
}
