/*
 * Wraps the state's quickSeekRightHideAnimationFinished call as a no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class QuickSeekRightHideAnimFinished(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() = state.quickSeekRightHideAnimationFinished()
}
