/*
 * Names a crop screen source as either None or Share.
 */
package com.solroro.studio.components.artworkSelectorView

enum class CropScreenSource {
    None,
    Share
}
