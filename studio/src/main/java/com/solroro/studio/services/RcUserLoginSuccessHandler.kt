/*
 * Handles a successful user login before a purchase by logging the new-user flag and the original
 * app user id, then resumes the waiting coroutine with true.
 */
package com.solroro.studio.services

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RcUserLoginSuccessHandler(private val continuation: Continuation<Boolean>):
    Function2<CustomerInfo, Boolean, Unit> {
    override fun invoke(customerInfo: CustomerInfo, created: Boolean) {
        // Recorded as a non-fatal exception even though login succeeded, so this trace shows up in
        // Crashlytics alongside real errors.
        FirebaseCrashlytics.getInstance().recordException(
            Exception(
                "Create RC user in SubscribeFlowSvc before makePurchase. New user created: ${created}, original user id: ${customerInfo.originalAppUserId}"
            )
        )
        Log.v("SubscribeFlowSvc",
            "Create RC user in AuthSvc. New user created: ${created}, original user id: ${customerInfo.originalAppUserId}"
        )
        continuation.resume(true)
    }

}
