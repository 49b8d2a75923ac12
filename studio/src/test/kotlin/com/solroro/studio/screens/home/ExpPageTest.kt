package com.solroro.studio.screens.home

import com.solroro.studio.AppStartTest
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The experience page: its details, and its bookmark button for a guest and for a signed-in user. */
@Config(qualifiers = "w411dp-h1400dp")
class ExpPageTest : AppStartTest() {

    private fun openPage(): List<String> {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("exp-page-home.png") { route().startsWith("HomeScreen") }
        svc<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.CatFeed))
        return waitFor({ l -> shows("About Sunset Lake", l) && shows("Exp page save", l) })
    }

    @Test
    fun guestSeesTheDetailsAndIsAskedToLogInToBookmark() {
        val page = openPage()
        println("== exp page"); page.forEach(::println)
        assertTrue(page.toString(), shows("Sunset Lake", page) && shows("Ann Painter", page) && shows("About Sunset Lake", page))
        click("Exp page save") { shows("Bookmarks login") }
        assertTrue(everything().toString(), shows("Bookmarks login"))
        assertFalse(shows("Exp page saved"))
    }

    @Test
    fun signedInUserBookmarksTheExperienceOnTheServer() {
        signedIn("ann@example.com")
        openPage()
        click("Exp page save") { l -> shows("Exp page saved", l) }
        assertTrue(everything().toString(), shows("Exp page saved"))
        assertTrue(server.findUser("ann@example.com")!!.bookmarks.contains("e1"))
    }
}
