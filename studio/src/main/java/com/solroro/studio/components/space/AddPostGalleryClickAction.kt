/*
 * Adapts the listener's onAddPostGalleryClick into a plain no-argument function value.
 */
package com.solroro.studio.components.space

private class AddPostGalleryClickAction(private val listener: SpaceUIState.Listener) : () -> Unit {
    override fun invoke() {
        listener.onAddPostGalleryClick()
    }
}
