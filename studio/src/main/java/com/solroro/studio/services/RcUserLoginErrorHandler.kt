/*
 * Handles a failed user login before a purchase by recording the error message in Crashlytics,
 * then resumes the waiting coroutine with false so the caller sees the failure.
 */
package com.solroro.studio.services

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.PurchasesError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RcUserLoginErrorHandler(private val continuation: Continuation<Boolean>) :
    Function1<PurchasesError, Unit> {
    override fun invoke(error: PurchasesError) {
        FirebaseCrashlytics.getInstance()
            .recordException(Exception("error creating RC user before makePurchase\n error: ${error.message}"))
        continuation.resume(false)
    }
}
