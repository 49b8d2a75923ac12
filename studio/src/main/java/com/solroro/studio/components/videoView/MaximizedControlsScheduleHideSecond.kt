/*
 * Wraps the same scheduleControlsHide call as a separate no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class MaximizedControlsScheduleHideSecond(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() { state.scheduleControlsHide() }
}
