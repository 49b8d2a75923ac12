/*
 * Holds the arguments for opening an exp feed screen and is Cacheable by its own id. Fields are
 * grouped by comments per request type, and the unused groups default to null.
 */
package com.solroro.studio.screens.expFeed.model

import com.solroro.studio.services.Cacheable
import java.util.UUID

class ExpFeedNavParams(
    val requestType: ExpFeedRequestType,
    val bottomBarEnabled: Boolean = true,

    // Id 용
    val expFeedId: String? = null,
    val eventId: String? = null,

    // Query 용
    val query: String? = null,
    val feedTitle: String? = null,

    // Instructor 용
    val instructorId: String? = null,
): Cacheable<ExpFeedNavParams.Id> {
    /**
     * A random value is made for each instance, so two instances with equal arguments still get
     * different cache ids.
     */
    val id: Id = Id(UUID.randomUUID().toString())

    @JvmInline
    value class Id(override val rawValue: String): com.solroro.studio.models.id.Id

    override val cacheId: Id get() = id
}
