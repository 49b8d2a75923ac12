/*
 * Wraps the state's onCCBtnClick call as a reusable no-argument callback object.
 */
package com.solroro.studio.components.videoView

private class MaximizedCcButtonClick(
    private val state: VideoControlsState,
) : () -> Unit {
    override fun invoke() { state.onCCBtnClick() }
}
