/*
 * Classifies the RevenueCat customer as Trial, Member or User and resumes the waiting continuation
 * with that status.
 */
package com.solroro.studio.services.auth

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UserStatusCallback(val continuation: Continuation<AuthenticationSvc.UserStatus>): ReceiveCustomerInfoCallback{

    override fun onError(error: PurchasesError) {
        // A lookup error yields User, the only path in this class that produces that status.
        continuation.resume(AuthenticationSvc.UserStatus.User)
    }

    /**
     * Member results whenever no active entitlement is non-NORMAL, including when the customer has
     * no active entitlements at all.
     */
    override fun onReceived(customerInfo: CustomerInfo) {

        // Any active entitlement outside the normal period counts as a trial
        if (customerInfo.entitlements.active.any{it.value.periodType != PeriodType.NORMAL})
            continuation.resume(AuthenticationSvc.UserStatus.Trial)
        else
            continuation.resume(AuthenticationSvc.UserStatus.Member)
    }
}
