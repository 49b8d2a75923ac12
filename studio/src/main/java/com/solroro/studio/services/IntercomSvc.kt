/*
 * Opens the Intercom support messenger for the current user, who is identified when signed in with
 * an email and anonymous otherwise. startIntercom logs the support-button analytics event, logs
 * the user into Intercom, then shows the messenger, and any exception is only logged.
 * updateUserGroup and logout act on whichever Intercom user is current at that moment. Login
 * state, membership and installer package name come from services injected lazily by Koin.
 */
package com.solroro.studio.services

import android.app.Application
import android.util.Log
import com.solroro.studio.models.domain.UserGroup
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IntercomSvc(val app: Application) : KoinComponent {

    private val authenticationSvc: AuthenticationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val installerInfoSvc: InstallerInfoSvc by inject()

    fun startIntercom() {
        analyticsSvc.log(CPXAnalyticsEvent.component_topbar.btn_support())
        try {
            if (!isUserLoggedIn()) {
                Intercom.client().loginUnidentifiedUser()
            } else {
                tryRegisterUser()
            }
            // Runs only after one of the login calls above, so the messenger opens under that
            // identity; a throw in either login skips it.
            Intercom.client().displayMessenger()
        } catch (e: Exception) {
            Log.e("intercom exception", e.message ?: "")
        }
    }

    private fun isUserLoggedIn(): Boolean {
        val user = authenticationSvc.currentUserDomainModel
        // A signed-in user with an empty email counts as logged out and so reaches support
        // anonymously.
        return user != null &&
                user.email != "" &&
                authenticationSvc.isUserLoggedIn()
    }

    private fun tryRegisterUser() {
        if (isUserLoggedIn()) {
            // The non-null assertion holds because isUserLoggedIn has just checked
            // currentUserDomainModel.
            val user = authenticationSvc.currentUserDomainModel!!
            // An empty hash is not sent; a non-empty one is set before loginIdentifiedUser so it
            // is in place for that login.
            if (user.intercomHash != "") {
                Intercom.client().setUserHash(user.intercomHash)
            }

            val userAttributes = UserAttributes.Builder()
                .withCustomAttribute("isMember", authenticationSvc.isMembershipActive())
                .withCustomAttribute(
                    "installerPackageName",
                    installerInfoSvc.getInstallerPackageName()
                )
                .build()

            val registration = Registration()
                .withUserId(user.id.rawValue)
                .withEmail(user.email)
                .withUserAttributes(userAttributes)

            Intercom.client().loginIdentifiedUser(registration)
        } else {
            Intercom.client().loginUnidentifiedUser()
        }
    }

    /**
     * Sends the enum constant's name as the userGroup attribute. Success is ignored and a failure
     * goes to Crashlytics with Intercom's code and message, while an exception thrown by the call
     * itself is not caught here.
     */
    fun updateUserGroup(userGroup: UserGroup) {
        val attributes = UserAttributes.Builder().withCustomAttribute("userGroup", userGroup.name).build()
        Intercom.client().updateUser(attributes, object : IntercomStatusCallback {
            override fun onSuccess() {

            }

            override fun onFailure(intercomError: IntercomError) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Intercom user update error. Code: ${intercomError.errorCode} message: ${intercomError.errorMessage}"))
            }
        })
    }

    fun logout() {
        try {
            Intercom.client().logout()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
