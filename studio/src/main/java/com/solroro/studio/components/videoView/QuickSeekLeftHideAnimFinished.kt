/*
 * Wraps the state's quickSeekLeftHideAnimationFinished call as a no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class QuickSeekLeftHideAnimFinished(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() = state.quickSeekLeftHideAnimationFinished()
}
