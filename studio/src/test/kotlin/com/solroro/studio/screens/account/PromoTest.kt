/*
 * Walks the menu's connect-a-box flow from the scan screen. One test opens the where-to-find page,
 * and one redeems a code by typing it. Typed codes are checked on length, then against the codes
 * the test server was given. A valid code is recorded on the user and leads to the subscribe
 * offer. Name order keeps the test that ends on the offer last.
 */
package com.solroro.studio.screens.account

import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** From the menu's "connect a box" (the offer opens the redeem flow): where to find a code; redeeming one by typing it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PromoTest : AccountTest() {

    @Test
    fun a_whereToFindOpensFromTheScanScreen() {
        laterStart("wes@example.com")
        openMenu()
        tap("Menu item connect a") { route() == ScreenRoute.RedeemPromoScan.route }
        tap("Redeem promo scan where to find") { route() == ScreenRoute.RedeemPromoWhereToFind.route }
        assertEquals(ScreenRoute.RedeemPromoWhereToFind.route, route())
        assertTrue(shows("Redeem promo where to find note"))
    }

    /** Last: it ends on the offer screen. */
    @Test
    fun b_redeemAPromoCodeByTypingIt() {
        server.addPromoCode("PROMO123", "FreeTrial", offering = "trial")
        laterStart("rae@example.com")
        val rae = server.users.values.first { it.email == "rae@example.com" }
        openMenu()
        tap("Menu item connect a") { route() == ScreenRoute.RedeemPromoScan.route }
        assertEquals(ScreenRoute.RedeemPromoScan.route, route())
        tap("Redeem promo scan type in") { route() == ScreenRoute.RedeemPromoTypeIn.route }
        // Four characters are too short, so nothing is sent.
        typeLast("AB12")
        // Nothing changes to wait on, so this waits a fixed 2 s before checking that the route
        // stayed.
        waitFor(seconds = 2)
        assertEquals("a short code is not sent", ScreenRoute.RedeemPromoTypeIn.route, route())
        // Eight characters are sent, but the server has no such code.
        typeLast("ZZZZ9999")
        waitFor({ shows("Redeem promo type in error unrecognized") }, 10)
        assertTrue("an unknown code refused", shows("Redeem promo type in error unrecognized"))
        // The lowercase form is expected to redeem the code that was added as PROMO123.
        typeLast("promo123")
        waitFor({ route() == ScreenRoute.Subscribe.route }, 10)
        assertEquals(ScreenRoute.Subscribe.route, route())
        assertTrue(rae.redeemed.toString(), "PROMO123" in rae.redeemed)
    }
}
