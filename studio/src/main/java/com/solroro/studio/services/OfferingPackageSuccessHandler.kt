/*
 * Resumes a waiting coroutine with the selected package from the requested offering; the package
 * is null when the offering or that package is missing, and the message carries the offering id.
 */
package com.solroro.studio.services

import com.revenuecat.purchases.Offerings
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class OfferingPackageSuccessHandler(
    private val continuation: Continuation<OfferingPackageCheckResult>,
    private val offeringId: String,
    private val selectedPackage: SubscriptionPackageName
): Function1<Offerings, kotlin.Unit> {

    override fun invoke(offerings: Offerings) {
        continuation.resume(OfferingPackageCheckResult(offerings[offeringId]?.get(selectedPackage.value), "offeringId: $offeringId"))
    }
}
