/*
 * Serializable server shape of a named cat feed and its items; toModel hands the whole object to
 * FeedDomainModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.FeedDomainModel
import com.solroro.studio.models.id.CatFeedId
import kotlinx.serialization.Serializable

@Serializable
class CatFeedServerModel(
    val id: CatFeedId,
    val name: String,
    val `protected`: Boolean,
    val feedItems: List<CatFeedItemServerModel>,
) {
    /**
     * Passes this object itself, not single fields, to the domain constructor.
     */
    fun toModel() = FeedDomainModel(this)
}
