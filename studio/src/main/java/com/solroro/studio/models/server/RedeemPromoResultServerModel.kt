/*
 * Holds a promo-redemption response read by kotlinx.serialization, where offering and
 * subscriptionInfo may be null.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.RedeemPromoResultDomainModel
import kotlinx.serialization.Serializable

@Serializable
class RedeemPromoResultServerModel(
    val type: String,
    val offering: String?,
    val subscriptionInfo: SubscriptionInfo?,
) {
    /**
     * Passes this whole object to the domain model's constructor.
     */
    fun toModel(): RedeemPromoResultDomainModel = RedeemPromoResultDomainModel(this)
}
