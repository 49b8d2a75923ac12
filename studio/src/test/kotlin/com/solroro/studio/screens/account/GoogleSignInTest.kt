/*
 * Runs Google sign-in through the real screens. The sign-in flow opens, and the test touches the
 * Google image button by its position, since it has no text to find it by. It then answers the
 * account-picker request that Robolectric recorded with a signed-in account. As a new user, the
 * account then passes the age gate with a valid year and ends up logged in.
 */
package com.solroro.studio.screens.account

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Google sign-in: the account picker (Play services, here answered by the test) gives a token; a new user passes the age gate. */
class GoogleSignInTest : AccountTest() {

    @Test
    fun googleSignInRegistersANewUser() {
        laterStart()
        svc<SignInFlowSvc>().start(onEnd = {})
        waitFor({ shows("Sign in send pin") })
        // the Google button (an image) stands between the subtitle and the social subtitle, centred
        fun bounds(text: String) = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == text }.boundsInWindow
        val above = bounds("Sign in subtitle")
        val below = bounds("Sign in social subtitle")
        // Touches the window's horizontal centre, halfway down the gap between the two texts; a
        // subtitle bottom of 400 px and a social subtitle top of 520 px give y = 460.
        touch(activity.window.decorView, activity.window.decorView.width / 2f, (above.bottom + below.top) / 2)
        waitFor(seconds = 2)
        // Null here means the touch started no activity for a result, so the assertion below
        // fails.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("the Google account picker opens", picker)
        // The eighth argument is a time in seconds one hour ahead: the current milliseconds
        // divided by 1000, plus 3600.
        val account = GoogleSignInAccount.zaa("g1", "gtoken1", "gina@gmail.com", "Gina", "Gina", "G", null,
            System.currentTimeMillis() / 1000 + 3600, "g1", HashSet<Scope>())
        // Replies with the picker's own recorded intent, so the result goes back to the request
        // that opened it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        waitFor({ shows("Age gate confirm") }, 10)
        typeLast("1990")
        tap("Age gate confirm") { svc<AuthenticationSvc>().isUserLoggedIn() }
        assertEquals("gtoken1@google.social", svc<AuthenticationSvc>().currentUserDomainModel?.email)
    }
}
