/*
 * Deserializes a response that wraps one feed and hands back its domain model through the feed's
 * own conversion.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.FeedDomainModel
import kotlinx.serialization.Serializable

@Serializable
class FeedResponseServerModel(
    private val feed: CatFeedServerModel
) {
    fun toModel(): FeedDomainModel = feed.toModel()
}
