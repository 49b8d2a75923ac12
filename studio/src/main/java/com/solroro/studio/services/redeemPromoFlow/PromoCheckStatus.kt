/*
 * Outcomes of checking a promo code; AlreadyChecked wraps the earlier result when a code is
 * repeated.
 */
package com.solroro.studio.services.redeemPromoFlow

sealed interface PromoCheckStatus {
    object NotFound : PromoCheckStatus
    object UsedCode : PromoCheckStatus
    object UnknownError : PromoCheckStatus
    class AlreadyChecked(val result: RedeemPromoFlowResult) : PromoCheckStatus
    object Success : PromoCheckStatus
}
