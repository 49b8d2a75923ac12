/*
 * Serializable wrapper for one video's duration, optional url and optional intro duration; toModel
 * passes the whole wrapper to the domain model.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SessionVideoDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SessionVideoServerModel (
    val video: SessionVideo
) {
    @Serializable
    class SessionVideo (
        val duration: Int,
        val url: String?,
        val introDuration: Int?
    )

    fun toModel() = SessionVideoDomainModel(this)
}
