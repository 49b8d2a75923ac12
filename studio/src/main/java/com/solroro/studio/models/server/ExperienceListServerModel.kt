/*
 * Decodes an optionally named list of experience entries; toModel converts it by passing this
 * whole object to ExperienceListDomainModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ExperienceListDomainModel
import kotlinx.serialization.Serializable

@Serializable
class ExperienceListServerModel(
	val name: String?,
	val experiences: List<ExperienceListItemServerModel>
) {
	fun toModel() = ExperienceListDomainModel(this)
}
