/*
 * Holds a nullable no-argument callback that other code may assign and invoke.
 */
package com.solroro.studio.screens.artworkImagePreview

class ArtworkImagePreviewController {
    var updateLayersCount: (() -> Unit)? = null
}
