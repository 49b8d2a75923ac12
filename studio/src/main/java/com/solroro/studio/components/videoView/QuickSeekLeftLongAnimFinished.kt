/*
 * Wraps the state's quickSeekLeftButtonLongAnimFinished call as a no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class QuickSeekLeftLongAnimFinished(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() = state.quickSeekLeftButtonLongAnimFinished()
}
