/*
 * Lists the promo redemption kinds, each value equal to its constant name, so a server string maps
 * back by equality.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues

enum class RedeemPromoType(override val value: String) : WithValues {
    FreeTrial("FreeTrial"),
    Subscription("Subscription"),
    SubscriptionOffering("SubscriptionOffering");

    companion object : EnumCompanion<RedeemPromoType>
}
