/*
 * Serializable server payload for one experience session: its id, its video details and an
 * optional intro duration.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.id.ExperienceSessionId
import kotlinx.serialization.Serializable

@Serializable
class ExperienceSessionServerModel(
    val id: ExperienceSessionId,
    val video: ExperienceSessionVideoServerModel.ExperienceSessionVideo,
    val introDuration: Int?
)
