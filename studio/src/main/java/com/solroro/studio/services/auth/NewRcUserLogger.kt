/*
 * On a successful RevenueCat login, reports the outcome to Crashlytics and logcat, then resumes
 * the waiting coroutine with true.
 */
package com.solroro.studio.services.auth

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class NewRcUserLogger(private val continuation: Continuation<Boolean>) : (CustomerInfo, Boolean) -> Unit {
    override fun invoke(customerInfo: CustomerInfo, isNewUser: Boolean) {
        val text = "Create RC user in AuthSvc. New user created: $isNewUser, original user id: ${customerInfo.originalAppUserId}"
        // Wrapping the text in an exception lets Crashlytics record this success as a non-fatal
        // event carrying the new-user flag and original id.
        val e = Exception(text)
        FirebaseCrashlytics.getInstance().recordException(e)
        Log.v("AuthenticationSvc", text)
        continuation.resume(true)
    }
}
