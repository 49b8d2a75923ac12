/*
 * Shows the gallery grid from the selector state's Gallery-index slots and passes bottom padding,
 * selection and deselection through to the state.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.runtime.Composable

@Composable
fun GalleryArtworks(state: ArtworkSelectorState) {
    ArtworkImagesGrid(
        images = state.items[ArtworkType.Gallery.index],
        listState = state.listsStates[ArtworkType.Gallery.index],
        bottomInset = state.additionalContentBottomPadding,
        itemClick = state::selectItem,
        deselectClick = state::deselectClick,
    )
}
