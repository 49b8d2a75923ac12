/*
 * Answers whether the RevenueCat customer is in a trial by resuming a Boolean continuation from a
 * customer-info callback.
 */
package com.solroro.studio.services.auth

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class TrialStatusCallback(val continuation: Continuation<Boolean>): ReceiveCustomerInfoCallback{

    override fun onError(error: PurchasesError) {
        // A lookup error is reported as not in trial.
        continuation.resume(false)
    }

    override fun onReceived(customerInfo: CustomerInfo) {
        // True when any active entitlement has a period type other than NORMAL; with no active
        // entitlements the result is false.
        if (customerInfo.entitlements.active.any{it.value.periodType != PeriodType.NORMAL})
            continuation.resume(true)
        else
            continuation.resume(false)
    }
}
