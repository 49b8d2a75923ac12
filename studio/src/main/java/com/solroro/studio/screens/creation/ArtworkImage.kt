/*
 * Holds an artwork's source image, optional photo, stored layers and placement, and assembles the
 * ordered layer list for tracing. Each read of traceLayers builds new artwork and photo layers
 * from the URIs and arranges them with the stored layers according to type, matching layers by
 * their localized names.
 */
package com.solroro.studio.screens.creation

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ArtworkLayerDataModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.toInt

/// Represents an artwork image with associated metadata, layers, and transformations.
class ArtworkImage(
    val id: String,
    var type: ArtworkType,
    val name: String = "",
    var artworkUri: Uri?,
    var photo: Uri? = null,
    val layers: MutableList<ArtworkLayerDataModel> = mutableStateListOf(),
    var transformation: ProjectDomainModel.ImageTransformation? = null,
    var surface: AROutlineLayer.Size = AROutlineLayer.Size.Square
) {
    /// The last updated timestamp, held as Compose state.
    var lastUpdated by mutableStateOf(0L)

    /// A truncated display name, limited to 22 characters.
    val displayName: String
        get() = name.substring(0, minOf(name.length, 22))

    /// Returns a list of trace layers for the artwork image.
    val traceLayers: ArrayList<ArtworkLayerDataModel> get() {
        val layers = ArrayList<ArtworkLayerDataModel>()

        val imageLayer = artworkUri?.let {
            ArtworkLayerDataModel(
                name = getLocalized("TraceArtworkLayerName"),
                url = it
            )
        }

        val photoLayer = this.photo?.let {
            ArtworkLayerDataModel(
                name = getLocalized("TracePhotoLayerName"),
                url = it
            )
        }

        // Photo artworks stack the photo, then stored layers sorted as grayscale, shades, outline,
        // midtone and others, then the artwork image, and finally the inverted layer.
        if (type == ArtworkType.Photo) {
            photoLayer?.let { layers.add(it) }

            layers.addAll(
                this.layers.sortedBy {
                    when (it.name) {
                        getLocalized("TraceGrayscaleLayerName") -> 1
                        getLocalized("TraceShadesLayerName") -> 2
                        getLocalized("TraceOutlineLayerName") -> 3
                        getLocalized("TraceMidtoneLayerName") -> 4
                        else -> 5
                    }
                }
            )

            // The inverted layer is pulled out of the sorted block here so it can be re-added
            // last, after the artwork image.
            layers.removeIf { it.name == getLocalized("TraceInvertedArtworkLayerName") }

            imageLayer?.let { layers.add(it) }

            this.layers.find { it.name == getLocalized("TraceInvertedArtworkLayerName") }
                ?.let { invertedLayer ->
                    invertedLayer.backgroundColor = Color.Black.toInt()
                    layers.add(invertedLayer)
                }
        } else {
            // Other types keep the stored order, framed by the artwork image first and the photo
            // last.
            imageLayer?.let { layers.add(it) }
            layers.addAll(this.layers)
            photoLayer?.let { layers.add(it) }
        }

        return layers
    }
}
