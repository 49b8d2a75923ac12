/*
 * Wraps the view model's share action as a (Uri, String) function value.
 */
package com.solroro.studio.screens.creation

import android.net.Uri

import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

private class ShareClickHandler(
    private val viewModel: ArtworkSelectorViewModel,
) : (Uri, String) -> Unit {
    /**
     * Forwards the Uri and string unchanged, in the same order.
     */
    override fun invoke(p1: Uri, p2: String) {
        viewModel.onShareClick(p1, p2)
    }
}
