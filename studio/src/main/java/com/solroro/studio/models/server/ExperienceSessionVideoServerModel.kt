/*
 * Serializable server payload wrapping a session video's duration; toModel converts it by passing
 * the whole payload to the domain model's constructor.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ExperienceSessionVideoDomainModel
import kotlinx.serialization.Serializable

@Serializable
class ExperienceSessionVideoServerModel(
    val video: ExperienceSessionVideo
) {
    fun toModel() = ExperienceSessionVideoDomainModel(this)

    /**
     * The session payload also uses this nested type directly.
     */
    @Serializable
    class ExperienceSessionVideo(
        val duration: Int
    )
}
