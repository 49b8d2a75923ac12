/*
 * Maps a feed server model into a cacheable domain model, converting its items with toModel into a
 * mutable ArrayList.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.server.CatFeedServerModel
import com.solroro.studio.services.Cacheable

class FeedDomainModel(serverModel: CatFeedServerModel) : Cacheable<CatFeedId> {
    /**
     * The key comes from id and the current page, so it changes whenever page is set.
     */
    override val cacheId: CatFeedId
        get() = id.getPagedId(page)

    val id = serverModel.id

    val name = serverModel.name
    val protected = serverModel.protected
    var feedItems = serverModel.feedItems.map { it.toModel() }.toCollection(ArrayList())

    var page: Int? = null
}
