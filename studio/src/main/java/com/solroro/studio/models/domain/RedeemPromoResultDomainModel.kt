/*
 * Wraps a promo redemption result, exposing its type, offering, membership id and joining-gift
 * eligibility.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.RedeemPromoResultServerModel

class RedeemPromoResultDomainModel(val serverModel: RedeemPromoResultServerModel) {
    /**
     * Null when the server type matches no RedeemPromoType, since there is no fallback constant.
     */
    val type = RedeemPromoType.values().firstOrNull { it.value == serverModel.type }
    val offering = serverModel.offering
    val membershipId = serverModel.subscriptionInfo?.membership?.id
    val eligibleJoiningGift = serverModel.subscriptionInfo?.eligibleJoiningGift ?: false
}
