package com.solroro.studio.screens.creation.model

import com.solroro.studio.components.artworkSelectorView.ArtworkType

/**
 * An artwork image chosen before the creation screen opens; it is selected there by id and type.
 */
class PreSelectedImageParams(val id: String, val type: ArtworkType)
