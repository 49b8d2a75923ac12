/*
 * Picks which of two contexts the artwork selector view model runs in.
 */
package com.solroro.studio.components.artworkSelectorView

enum class ArtworkSelectorMode {
    Creation,
    MyStudio;
}
