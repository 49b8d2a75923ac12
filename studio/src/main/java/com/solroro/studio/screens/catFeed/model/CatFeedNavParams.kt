/*
 * Navigation parameters for a cat feed, cacheable by a combined key.
 */
package com.solroro.studio.screens.catFeed.model

import com.solroro.studio.services.Cacheable

class CatFeedNavParams(
    val feedId: String?,
    val feedType: FeedType
) : Cacheable<CatFeedNavParams.Id> {

    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id

    /**
     * A null feedId adds nothing, so (null, Home) yields "Home".
     */
    override val cacheId: Id
        get() = Id((feedId ?: "") + feedType.name)
}
