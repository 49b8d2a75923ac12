/*
 * Resumes a waiting log-out dialog continuation with RemoveItems when called.
 */
package com.solroro.studio.services.auth

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RemoveItemsAction(private val continuation: Continuation<AuthenticationSvc.LogOutDialogBoxResult>) : () -> Unit {
    override fun invoke() {
        // Unlike CancelAction, exceptions from resume reach the caller.
        continuation.resume(AuthenticationSvc.LogOutDialogBoxResult.RemoveItems)
    }
}
