/*
 * Turns onFirstFrameRecognized into a (Float) -> Unit callback that forwards the aspect value as
 * given.
 */
package com.solroro.studio.screens.creation

internal class FirstFrameRecognizedReference(
    private val receiver: CreationViewModel,
) : (Float) -> Unit {
    override fun invoke(aspect: Float) {
        receiver.onFirstFrameRecognized(aspect)
    }
}
