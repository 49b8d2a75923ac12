/*
 * Carries one check's status and normalised code; redeemPromoCode fills type, offering and
 * joining-gift eligibility only on success.
 */
package com.solroro.studio.services.redeemPromoFlow

import com.solroro.studio.models.domain.RedeemPromoType

class RedeemPromoFlowResult(
    val status: PromoCheckStatus,
    val type: RedeemPromoType? = null,
    val offering: String? = null,
    val promoCode: String,
    val eligibleJoiningGift: Boolean = false
)
