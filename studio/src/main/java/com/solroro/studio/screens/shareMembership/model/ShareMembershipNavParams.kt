/*
 * Holds the navigation options for the share-membership screen, and caches them under an Id made
 * from a random UUID, so each new instance gets its own cache key.
 */
package com.solroro.studio.screens.shareMembership.model

import com.solroro.studio.services.Cacheable
import java.util.UUID

class ShareMembershipNavParams(
    val subscribeFlowToolbar: Boolean,
    val hideBackButton: Boolean = false,
) : Cacheable<ShareMembershipNavParams.Id> {
    val id: Id = Id(UUID.randomUUID().toString())

    override val cacheId: Id
        get() = id

    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id
}
