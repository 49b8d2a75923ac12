/*
 * Wraps the state's quickSeekRightButtonLongAnimFinished call as a no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class QuickSeekRightLongAnimFinished(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() = state.quickSeekRightButtonLongAnimFinished()
}
