/*
 * Forwards the caller's canSeekPrevious flag unchanged to the state's onQuickSeekZoneLeftClick on
 * each invocation.
 */
package com.solroro.studio.components.videoView

private class QuickSeekZoneLeftClick(
    private val state: VideoControlsState,
) : (Boolean) -> Unit {
    override fun invoke(canSeekPrevious: Boolean) = state.onQuickSeekZoneLeftClick(canSeekPrevious)
}
