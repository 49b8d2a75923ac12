/*
 * Describes a gallery image as a serializable server payload: an id, a name, an optional artwork
 * string and a list of layers, each with a name and a url that may be null.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.GalleryImageDomainModel
import com.solroro.studio.models.id.GalleryImageId
import kotlinx.serialization.Serializable

/**
 * toModel passes this whole object to the GalleryImageDomainModel constructor, so that conversion
 * relies on these fields.
 */
@Serializable
class GalleryImageServerModel(
    val id: GalleryImageId,
    val name: String,
    val artwork: String?,
    val layers: List<Layer>,
) {
    //---------------------------------------------------------------------
    // Functions
    //---------------------------------------------------------------------

    fun toModel(): GalleryImageDomainModel = GalleryImageDomainModel(this)

    //---------------------------------------------------------------------
    // Inner Classes
    //---------------------------------------------------------------------

    @Serializable
    class Layer(
        val name: String,
        val url: String?,
    )
}
