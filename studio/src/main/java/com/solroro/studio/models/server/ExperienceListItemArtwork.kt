/*
 * Serializable artwork item with a required id and a thumbnail that may be null.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class ExperienceListItemArtwork(
    val id: String,
    val thumbnail: String?
)
