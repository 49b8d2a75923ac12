/*
 * Abstract serializable base for a saved artwork's layers, image transformation and surface name,
 * defaulting to null, null and "Square"; subclasses supply string serialize and deserialize.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.ArtworkLayerDataModel
import com.solroro.studio.models.domain.ProjectDomainModel
import kotlinx.serialization.Serializable

@Serializable
abstract class SavedArtworkConfiguration (
    var layers: List<ArtworkLayerDataModel>? = null,
    var transformation: ProjectDomainModel.ImageTransformation? = null,
    var surface: String = "Square"
) {
    abstract fun serialize(): String
    abstract fun deserialize(serializedData: String): SavedArtworkConfiguration

}
