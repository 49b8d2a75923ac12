/*
 * Wraps onShareClick as a (Uri) -> Unit; this Uri is non-null, unlike the one in the cropper
 * callback.
 */
package com.solroro.studio.screens.creation

import android.net.Uri
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel

internal class ShareClickReference(
    private val receiver: ArtworkSelectorViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        receiver.onShareClick(uri)
    }
}
