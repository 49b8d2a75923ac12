/*
 * Abstract pairing of an artwork image with its saved configuration, both reassignable.
 */
package com.solroro.studio.services

import com.solroro.studio.screens.creation.ArtworkImage

abstract class SavedArtworkItem (
    var artworkImage: ArtworkImage,
    var configuration: SavedArtworkConfiguration
)
