/*
 * Forwards a no-argument call to hideTextEditor on the held view model, so the handler can be
 * passed as a plain function.
 */
package com.solroro.studio.screens.creation

import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

internal class HideTextEditorReference(
    private val receiver: ArtworkSelectorViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.hideTextEditor()
    }
}
