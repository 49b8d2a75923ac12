/*
 * Adapts the listener's onAddPostCameraClick into a plain no-argument function value.
 */
package com.solroro.studio.components.space

private class AddPostCameraClickAction(private val listener: SpaceUIState.Listener) : () -> Unit {
    override fun invoke() {
        listener.onAddPostCameraClick()
    }
}
