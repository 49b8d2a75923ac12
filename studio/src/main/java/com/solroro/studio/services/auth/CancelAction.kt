/*
 * Resumes a waiting log-out dialog continuation with Cancel when called.
 */
package com.solroro.studio.services.auth

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CancelAction(private val continuation: Continuation<AuthenticationSvc.LogOutDialogBoxResult>) : () -> Unit {
    override fun invoke() {
        // Any exception thrown by resume is printed rather than passed to the caller.
        try {
            continuation.resume(AuthenticationSvc.LogOutDialogBoxResult.Cancel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
