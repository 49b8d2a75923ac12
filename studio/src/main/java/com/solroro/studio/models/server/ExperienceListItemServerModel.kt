/*
 * Holds one experience entry from a list response, decoded by kotlinx.serialization, and reuses
 * the preview and instructor types nested in ExperienceServerModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.id.ExperienceId
import kotlinx.serialization.Serializable

/**
 * Nullable fields accept a JSON null, while id, name and preview must be present.
 */
@Serializable
class ExperienceListItemServerModel(
	val id: ExperienceId,
	val name: String,
	val accessLevel: Int?,
	val preview: ExperienceServerModel.PreviewServerModel,
	val thumbnail: String?,
	val publishDate: String?,
	val duration: Int?,
	val isLive: Boolean?,
	val instructor: ExperienceServerModel.Instructor?,
	val artwork:ExperienceListItemArtwork?
) {
}
