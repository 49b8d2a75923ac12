/*
 * Artwork sources, each carrying the index that picks its list and scroll state.
 */
package com.solroro.studio.components.artworkSelectorView

enum class ArtworkType(val index: Int) {
    Gallery(index = 0),
    Photo(index = 1),
    Text(index = 2);
}
