/*
 * Holds the arguments for opening the experience page and makes them cacheable under a random id,
 * so no two instances share a cache key.
 */
package com.solroro.studio.screens.expPage.model

import com.solroro.studio.services.Cacheable
import java.util.UUID

class ExpPageNavParams(
    val experienceId: String,
    val eventId: String? = null,
    val source: ExpPageSource,
    val autoStart: Boolean = false,
) : Cacheable<ExpPageNavParams.Id> {
    val id = Id(UUID.randomUUID().toString())

    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id

    override val cacheId: Id
        get() = id
}
