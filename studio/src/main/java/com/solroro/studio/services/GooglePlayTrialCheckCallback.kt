/*
 * Bridges a three-argument trial-check callback into a suspended coroutine, resuming it with true
 * exactly when the reported trial period is non-empty.
 */
package com.solroro.studio.services

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GooglePlayTrialCheckCallback(
    private val continuation: Continuation<Boolean>,
) :
    Function3<Boolean, String, String, Unit> {
    override fun invoke(
        success: Boolean,
        trialPeriod: String,
        price: String,
    ) {
        val isEligible = trialPeriod != ""
        continuation.resume(isEligible)
    }
}
