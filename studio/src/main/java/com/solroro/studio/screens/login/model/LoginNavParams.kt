/*
 * Wraps optional UTM info passed to login navigation; each instance gets a fresh random UUID,
 * which also serves as its cache key.
 */
package com.solroro.studio.screens.login.model

import com.solroro.studio.models.server.UtmInfoServerModel
import com.solroro.studio.services.Cacheable

import java.util.UUID

class LoginNavParams(val utmInfo: UtmInfoServerModel? = null): Cacheable<LoginNavParams.Id> {
    val id: Id = Id(UUID.randomUUID().toString())

    @JvmInline
    value class Id(override val rawValue: String): com.solroro.studio.models.id.Id

    override val cacheId: Id
        get() = id
}
