/*
 * Wraps Google Sign-In as an activity result contract: launching builds the sign-in intent, and
 * the returned intent becomes a task holding the signed-in account. The Int input goes unused.
 */
package com.solroro.studio.screens.login.components.googleSignIn

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task

class GoogleApiContract(private val clientId: String) : ActivityResultContract<Int, Task<GoogleSignInAccount>>() {
    override fun createIntent(context: Context, input: Int): Intent {
        // Requests an ID token for clientId and the email on top of default sign-in.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()

        val googleSignInClient = GoogleSignIn.getClient(context, gso)
        return googleSignInClient.signInIntent
    }

    override fun parseResult(resultCode: Int, intent: Intent?) : Task<GoogleSignInAccount>{
        // Success or failure is read from the task, not from resultCode.
        return GoogleSignIn.getSignedInAccountFromIntent(intent)
    }
}
