/*
 * Holds any no-argument action and runs it each time the callback is invoked.
 */
package com.solroro.studio.components.videoView

private class SpeedButtonClick(
    private val action: () -> Unit,
) : () -> Unit {
    override fun invoke() = action()
}
