/*
 * Handles a failed RevenueCat login by reporting it to Crashlytics and resuming the waiting
 * coroutine with false.
 */
package com.solroro.studio.services.auth

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.PurchasesError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class LoginErrorHandler(private val continuation: Continuation<Boolean>) : (PurchasesError) -> Unit {
    override fun invoke(it: PurchasesError) {
        // The error message is embedded so the Crashlytics report shows why user creation failed.
        val e = Exception("error creating RC user in AuthenticationSvc\n error: ${it.message}")
        FirebaseCrashlytics.getInstance().recordException(e)
        continuation.resume(false)
    }
}
