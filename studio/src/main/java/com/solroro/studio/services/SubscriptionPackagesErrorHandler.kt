/*
 * Handles a failed offerings fetch by recording the error message, code and underlying message in
 * Crashlytics, then resumes the waiting coroutine.
 */
package com.solroro.studio.services

import com.solroro.studio.screens.subscribe.OfferingPackageInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.PurchasesError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SubscriptionPackagesErrorHandler(private  val continuation: Continuation<List<OfferingPackageInfo>>): Function1<PurchasesError, kotlin.Unit> {

    override fun invoke(error: PurchasesError) {
        FirebaseCrashlytics.getInstance().recordException(
            Exception("get offerings exception, message: ${error.message}, code: ${error.code}, underlyingErrorMessage: ${error.underlyingErrorMessage}")
        )

        // The caller gets an empty list rather than an exception, so a failed fetch looks the same
        // as an offering with no packages.
        continuation.resume(emptyList())
    }

}
