/*
 * Covers the member perks reached from the menu. The perks are sharing the membership, removing an
 * invitee and sending the free stand's shipping address. Each test starts as a different member
 * and changes that member's record on the test server directly, either to preset state or to check
 * what the screens sent. The tests run in name order, so the stand test, whose offer screens spoil
 * later starts, runs last.
 */
package com.solroro.studio.screens.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** A member's perks from the menu: sharing the membership by email (and taking it back), the free stand's shipping address. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MembershipTest : AccountTest() {

    @Test
    fun a_shareMembershipByEmail() {
        // Starts signed in as a member, which the share and stand menu items are used under here.
        laterStart("meg@example.com", member = true)
        openMenu()
        tap("Menu item share membership") { route() == ScreenRoute.ShareMembership.route }
        assertEquals(ScreenRoute.ShareMembership.route, route())
        type("not-an-email")
        tap("Share membership") { shows("Sign in incorrect email") }
        assertTrue("a bad email refused", shows("Sign in incorrect email"))
        tap("Got it")
        type("kim@example.com")
        // This is the server's own record of meg, so the tap below can wait on its invitee list
        // changing.
        val meg = server.users.values.first { it.email == "meg@example.com" }
        tap("Share membership") { "kim@example.com" in meg.invitees }
        assertTrue(meg.invitees.toString(), "kim@example.com" in meg.invitees)
    }

    /**
     * Under NAME_ASCENDING this test sorts first, because the character 2 comes before _; the
     * order matters only for keeping b_ last.
     */
    @Test
    fun a2_removeAnInvitee() {
        laterStart("mia@example.com", member = true)
        val mia = server.users.values.first { it.email == "mia@example.com" }
        // The invitee is added on the server before the menu opens, so the share screen lists it
        // when it loads.
        mia.invitees += "kim@example.com"
        openMenu()
        tap("Menu item share membership") { shows("kim@example.com") }
        assertTrue(shows("Invited"))
        // the invitee's delete button: a 44 dp box, 1 dp left of the email
        val email = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "kim@example.com" }.boundsInWindow
        // The box's centre is 1 dp of gap plus half of 44 dp, so 23 dp left of the email's left
        // edge; at density 2 that is 46 px left of it.
        touch(activity.window.decorView, email.left - 23 * activity.resources.displayMetrics.density, email.center.y)
        waitFor({ !shows("kim@example.com") }, 10)
        assertTrue(mia.invitees.toString(), mia.invitees.isEmpty())
        assertFalse(shows("kim@example.com"))
    }

    /** Last: the offer screens that lead to it leave the JVM unfit for a later start. */
    @Test
    fun b_freeStandAddressIsSent() {
        laterStart("gus@example.com", member = true)
        val gus = server.users.values.first { it.email == "gus@example.com" }
        // With this flag set before the menu opens, the free stand item is expected to reach the
        // thanks-with-gift screen.
        gus.eligibleJoiningGift = true
        openMenu()
        tap("Menu item free stand") { route() == ScreenRoute.SubscribeThanksWithGift.route }
        tap("Subscribe thank with gift next") { route() == ScreenRoute.FreeStandAddress.route }
        assertEquals(ScreenRoute.FreeStandAddress.route, route())
        tap("Free stand address send") { shows("Free stand address invalid field") }
        assertTrue("empty fields refused", shows("Free stand address invalid field"))
        // Tapping the message dismisses it before the fields are filled.
        tap("Free stand address invalid field")
        // The empty third entry is skipped, so fields 0, 1, 3 and 4 are filled and field 2 stays
        // empty.
        listOf("Gus Gale", "1 Main St", "", "Springfield", "12345").forEachIndexed { i, text -> if (text.isNotEmpty()) type(text, i) }
        // the state field (not "United States"): a control holding the text "State"
        fun SemanticsNode.holdsState(): Boolean =
            config.getOrNull(SemanticsProperties.Text)?.joinToString() == "State" || children.any { it.holdsState() }
        // The label text sits in a child of the clickable control, so the search recurses through
        // children; the last match is taken.
        nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.holdsState() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor({ shows("California") }, 10)
        tap("California")
        tap("Free stand address send") { shows("Your stand is on its way") }
        assertTrue(shows("Your stand is on its way"))
        val address = gus.settings.getJSONArray("giftOrders").getJSONObject(0).getJSONObject("address").toString()
        // California is expected to be stored as CA in the address sent.
        assertTrue(address, "Gus Gale" in address && "CA" in address && "12345" in address)
    }
}
