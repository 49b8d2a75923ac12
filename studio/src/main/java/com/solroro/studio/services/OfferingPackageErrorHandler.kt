/*
 * Resumes a waiting coroutine after an offerings request fails, passing no package and a message
 * that joins the error text with the requested offering id.
 */
package com.solroro.studio.services

import com.revenuecat.purchases.PurchasesError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class OfferingPackageErrorHandler(
    private val continuation: Continuation<OfferingPackageCheckResult>,
    private val offeringId: String
): Function1<PurchasesError, kotlin.Unit> {

    override fun invoke(error: PurchasesError) {
        continuation.resume(OfferingPackageCheckResult(null, "RC error: ${error.message}, offeringId: $offeringId"))
    }

}
