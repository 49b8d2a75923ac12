/*
 * A serializable media entry; type stays a raw string, and poster and aspectRatio default to null
 * when missing.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SpacePostDomainModel
import kotlinx.serialization.Serializable

// 서버 응답 DTO
@Serializable
class SpaceMediaItemServerModel(
    val type: String,
    val url: String?,
    val poster: String? = null,
    val aspectRatio: Float? = null,
) {
    fun toModel() = SpacePostDomainModel.SpaceMediaItem(this)
}
