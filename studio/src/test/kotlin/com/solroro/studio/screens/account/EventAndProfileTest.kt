package com.solroro.studio.screens.account

import com.solroro.studio.services.EventsSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Joining an event by its code (from the menu), and the username rules of the profile screen. */
class EventAndProfileTest : AccountTest() {

    @Test
    fun joinAnEventByItsCode() {
        server.addEvent("""{"id":"ev1","unlockCode":"4321","enabled":true,"loginRequired":false,"feed":"evfeed"}""")
        server.addFeed("""{"id":"evfeed","name":"Event feed","protected":false,"feedItems":[]}""")
        laterStart("eve@example.com")
        openMenu()
        tap("Menu item join event") { route() == ScreenRoute.JoinEvent.route }
        typeLast("1111")
        waitFor({ shows("Event not found") }, 10)
        assertTrue("an unknown code is refused", shows("Event not found"))
        typeLast("4321")
        waitFor({ route() == ScreenRoute.ExpFeed.route }, 10)
        assertEquals(ScreenRoute.ExpFeed.route, route())
        assertEquals("ev1", svc<EventsSvc>().getCurrentEvent()?.id)
        val eve = server.users.values.first { it.email == "eve@example.com" }
        assertTrue(server.eventMembers["ev1"].orEmpty().contains(eve.id))
    }

    @Test
    fun usernameRules() {
        server.addUser("tom@example.com")
        server.users.values.first { it.email == "tom@example.com" }.username = "tommy"
        laterStart("pat@example.com")
        openMenu()
        tap("Menu item edit profile") { route() == ScreenRoute.Personalization.route }
        type("abc")
        tap("Personalization save") { shows("characters long") }
        assertTrue("too short refused", shows("The username must be 4 to 30 characters long."))
        tap("Got it")
        type("tommy")
        tap("Personalization save") { shows("is already taken") }
        assertTrue("a taken name refused", shows("The username tommy is already taken."))
        tap("Got it")
        type("patty")
        tap("Personalization save") { server.users.values.first { it.email == "pat@example.com" }.username == "patty" }
        assertEquals("patty", server.users.values.first { it.email == "pat@example.com" }.username)
    }
}
