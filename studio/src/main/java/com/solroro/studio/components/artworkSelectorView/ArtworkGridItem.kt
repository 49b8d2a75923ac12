/*
 * Holds one artwork grid cell: its image, a shared selection flag, and Compose-observed background
 * and trace-layer index that layer cycling updates together.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import com.solroro.studio.models.domain.ArtworkLayerDataModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.utils.compose.toColor

data class ArtworkGridItem(
    var artworkImage: ArtworkImage = ArtworkImage("", ArtworkType.Gallery, artworkUri = null),
    var selected: MutableState<Boolean> = mutableStateOf(false),
){
    /**
     * Declared in the class body rather than the constructor, so this and the layer index are left
     * out of the data class's equals, hashCode and copy.
     */
    var background by mutableStateOf(Color.White)
    var selectedLayerIndex by mutableIntStateOf(0)

    fun getSelectedLayer(): String {
        val layer : ArtworkLayerDataModel? = artworkImage.traceLayers.getOrNull(selectedLayerIndex)
        return layer?.url.toString()
    }

    // Cycles through the trace layers, wrapping back to the first one
    fun selectNextLayer() {
        // With three layers, index 2 goes back to 0, and index 0 goes on to 1.
        if (selectedLayerIndex == artworkImage.traceLayers.size-1) selectedLayerIndex = 0
        else selectedLayerIndex += 1
        val layer = artworkImage.traceLayers.getOrNull(selectedLayerIndex)
        // getOrNull gives null for an index with no layer, so the background falls back to white
        // instead of throwing.
        background = if (layer != null) layer.backgroundColor.toColor() else Color.White
    }
}
