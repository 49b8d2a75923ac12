/*
 * Checks the email-and-PIN login and the age gate on the same sign-in screen. Whether the server
 * already knows the email decides the path. A known user is sent a PIN at once. An unknown email
 * goes to the age gate first, and only a valid birth year registers it and sends a PIN. The tests
 * read the PIN and the user records straight from the test server.
 */
package com.solroro.studio.screens.account

import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Logging in by email and PIN code, and the age gate a new user passes to register. */
class LoginTest : AccountTest() {

    /** A later start to home, then the login screen as the menu's "log in" opens it. */
    private fun openLogin() {
        laterStart()
        svc<SignInFlowSvc>().start(onEnd = {})
        waitFor({ shows("Sign in send pin") })
    }

    @Test
    fun logInWithEmailAndPinCode() {
        // Registering ann up front is what sends the flow to the PIN step instead of the age gate.
        server.addUser("ann@example.com")
        openLogin()
        type("not an email")
        tap("Sign in send pin") { shows("Sign in incorrect email") }
        assertTrue("a bad email is refused", shows("Sign in incorrect email"))
        tap("Got it")
        type("ann@example.com")
        // Waits until the server has issued a PIN for ann, which shows that the valid email was
        // sent.
        tap("Sign in send pin") { server.pinFor("ann@example.com") != null }
        val pin = server.pinFor("ann@example.com")!!
        // Picks a PIN that is certain to be wrong: a server PIN of 1111 gets 2222, and any other
        // PIN, say 4821, gets 1111.
        typeLast(if (pin == "1111") "2222" else "1111")
        waitFor({ shows("Pin wrong pin") }, 10)
        assertTrue("a wrong PIN is refused", shows("Pin wrong pin"))
        assertFalse(svc<AuthenticationSvc>().isUserLoggedIn())
        // The correct PIN goes into the same last field.
        typeLast(pin)
        waitFor({ shows("Got it") }, 10)
        tap("Got it") { svc<AuthenticationSvc>().isUserLoggedIn() }
        assertEquals("ann@example.com", svc<AuthenticationSvc>().currentUserDomainModel?.email)
    }

    @Test
    fun ageGateRefusesUnderAgeThenRegisters() {
        openLogin()
        type("kid@example.com")
        // No user with this email exists, so sending leads to the age gate.
        tap("Sign in send pin") { shows("Age gate confirm") }
        val thisYear = java.time.Year.now().value
        // Five years before the current year is refused as under-age.
        typeLast("${thisYear - 5}")
        tap("Age gate confirm") { shows("Age gate too young") }
        assertTrue("under-age refused", shows("Age gate too young"))
        tap("Got it")
        typeLast("${thisYear + 1}")
        tap("Age gate confirm") { shows("Age gate invalid year") }
        assertTrue("a year to come refused", shows("Age gate invalid year"))
        tap("Got it")
        // Neither refused year has created a user on the server.
        assertTrue(server.users.values.none { it.email == "kid@example.com" })
        typeLast("1990")
        tap("Age gate confirm") { server.pinFor("kid@example.com") != null }
        assertNotNull("registered, PIN sent", server.pinFor("kid@example.com"))
    }
}
