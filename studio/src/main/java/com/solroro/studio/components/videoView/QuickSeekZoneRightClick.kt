/*
 * Forwards the caller's canSeekNext flag unchanged to the state's onQuickSeekZoneRightClick.
 */
package com.solroro.studio.components.videoView

private class QuickSeekZoneRightClick(
    private val state: VideoControlsState,
) : (Boolean) -> Unit {
    override fun invoke(canSeekNext: Boolean) = state.onQuickSeekZoneRightClick(canSeekNext)
}
