/*
 * Wraps the state's clearControlsHideTask call as a reusable no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class MaximizedClearControlsHideTask(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() { state.clearControlsHideTask() }
}
