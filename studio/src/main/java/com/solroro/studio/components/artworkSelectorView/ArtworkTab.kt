package com.solroro.studio.components.artworkSelectorView

/** One tab of the artwork selector: which artworks it lists and its localized title. */
class ArtworkTab(val type: ArtworkType, val title: String)
