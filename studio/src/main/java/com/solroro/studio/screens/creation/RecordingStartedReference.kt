/*
 * Forwards a no-argument callback to CreationViewModel.onRecordingStarted.
 */
package com.solroro.studio.screens.creation

internal class RecordingStartedReference(
    private val receiver: CreationViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onRecordingStarted()
    }
}
