package com.solroro.studio.screens

import com.solroro.studio.AppStartTest
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A first start: the intro, the membership offer it leads to (billing answers unpaid, so there is
 * no plan to buy and the membership stays inactive), then home.
 */
@Config(qualifiers = "w411dp-h1400dp")
class OnboardingTest : AppStartTest() {

    @Test
    fun firstStartIntroThenOfferWithBillingUnpaidThenHome() {
        signedIn("sam@example.com")
        start("onboarding-intro.png") { lines -> lines.any { "Let's start" in it } }
        tap("Let's start") { route() == ScreenRoute.Subscribe.route }
        assertEquals(ScreenRoute.Subscribe.route, route())
        val lines = waitFor(seconds = 5)
        // Billing (RevenueCat) has no plan to sell here: no subscribe button, nothing bought
        assertFalse(lines.toString(), shows("Subscribe now", lines))
        assertFalse(svc<AuthenticationSvc>().isMembershipActive())
        assertFalse(server.isMember("sam@example.com"))
        back { route().startsWith("HomeScreen") }
        assertTrue(route(), route().startsWith("HomeScreen"))
    }
}
