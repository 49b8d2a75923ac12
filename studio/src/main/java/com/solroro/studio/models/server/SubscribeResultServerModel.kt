/*
 * Deserializes a subscription result (the membership id plus a joining-gift flag), then toModel
 * wraps the whole object in the domain model.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SubscribeResultDomainModel
import kotlinx.serialization.Serializable

@Serializable
class SubscribeResultServerModel(
    val membership: Membership,
    val eligibleJoiningGift: Boolean,
) {
    @Serializable
    class Membership(
        val id: String,
    )

    fun toModel() = SubscribeResultDomainModel(this)
}
