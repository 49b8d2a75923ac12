/*
 * Wraps the state's scheduleControlsHide call as a no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class MaximizedControlsScheduleHideFirst(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() { state.scheduleControlsHide() }
}
