/*
 * A serializable page of posts plus an optional cursor; toModel hands the whole object to the
 * domain feed.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SpaceFeedDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SpaceFeedServerModel(
    val spacePosts: List<SpacePostServerModel>,
    val nextCursor: String?
) {
    fun toModel() = SpaceFeedDomainModel(this)
}
