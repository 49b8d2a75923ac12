/*
 * Enum of creation tabs as the server names them, serialized by each constant's key string rather
 * than by Kotlin's default enum handling, and mapped one-to-one onto the domain CreationTab
 * values.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.utils.EnumStringIdSerializer
import com.solroro.studio.utils.EnumStringKey
import kotlinx.serialization.Serializable

@Serializable(with = CreationTabServerModel.Serializer::class)
enum class CreationTabServerModel(override val key: String) : EnumStringKey {
    Studio("Studio"),
    Artwork("Artwork"),
    Trace("Trace"),
    Space("Space");

    /**
     * This when is used as an expression, so a newly added constant will not compile until it is
     * mapped here.
     */
    fun toModel() = when (this) {
        Studio -> ExperienceDomainModel.CreationTab.Studio
        Artwork -> ExperienceDomainModel.CreationTab.Artwork
        Trace -> ExperienceDomainModel.CreationTab.Trace
        Space -> ExperienceDomainModel.CreationTab.Space
    }

    /**
     * Built from values(), so every constant, including new ones, is passed to the serializer
     * without editing this object.
     */
    object Serializer : EnumStringIdSerializer<CreationTabServerModel>(
        "CreationTabServerModel",
        values().toSet(),
    )
}
