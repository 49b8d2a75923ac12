/*
 * Checks pull-to-refresh on four lists in a single run. A signed-in user opens the browse tab, an
 * experience's space, an instructor's experience feed and the bookmarks in turn, each left on the
 * back stack. The server then gains an experience, a bookmark and a post. After a minute, the
 * lists are walked back from bookmarks to browse. Each must show its new item only once it is
 * pulled down, while still showing what it already had.
 */
package com.solroro.studio.screens.home

import com.solroro.studio.screens.browse.BrowseViewModel
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.screens.space.SpaceTestBase
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Browse, a space's feed, an instructor's experience feed and the bookmarks: each list pulled down loads again. */
@Config(qualifiers = "w411dp-h1400dp")
class PullToRefreshTest : SpaceTestBase() {

    @Test
    fun eachListPulledDownShowsWhatTheServerGainedSinceItLoaded() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "First post", 1)
        server.addExperience(experienceJson("e2", "Sunset Lake"))
        signedIn("ann@example.com")
        server.findUser("ann@example.com")!!.bookmarks += "e2"
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        online()
        // the four lists opened in turn, each kept on the back stack
        start("refresh-home.png") { route().startsWith("HomeScreen") }
        svc<BottomBarSvc>().navigateToTab(BottomBarSvc.BottomBarTab.Browse)
        waitFor({ l -> shows("Sunset Lake", l) })
        // Opens experience e1's page through navigation directly, not by a tap.
        svc<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.ExpFeed))
        waitFor({ l -> l.any { "Exp page space" in it } })
        press("Exp page space") { l -> shows("First post", l) }
        // The instructor id is the one experienceJson builds from the default instructor name,
        // with spaces turned into hyphens.
        svc<NavigationSvc>().navigate(ScreenRoute.ExpFeed,
            ExpFeedNavParams(ExpFeedRequestType.Instructor, false, feedTitle = "Ann Painter", instructorId = "i-Ann-Painter"))
        waitFor({ l -> shows("Sunset Lake", l) })
        svc<NavigationSvc>().navigate(ScreenRoute.Bookmarks)
        waitFor({ l -> shows("Sunset Lake", l) })

        // These changes come after every list has loaded, so no list can show them before it is
        // pulled.
        server.addExperience(experienceJson("e3", "Morning Fog"))
        server.findUser("ann@example.com")!!.bookmarks += "e3"
        post("p2", bob, "Second post", 2)
        // the lists ignore a pull for a while after they loaded (30 s to a minute)
        Thread.sleep(60_000)
        // Asserts that new is absent anywhere on screen, then pulls on the existing text on and
        // expects both old and new lines.
        fun pulled(on: String, new: String) {
            assertFalse(everything().toString(), shows(new))
            val lines = pullDown(on) { l -> shows(new, l) }
            assertTrue(lines.toString(), shows(new, lines) && shows(on, lines))
        }
        assertTrue(route(), route().startsWith("Bookmarks"))
        pulled("Sunset Lake", "Morning Fog")
        // Each back returns to the list opened before, and its earlier content is still there to
        // pull on.
        back { route().startsWith("ExpFeed") }
        pulled("Sunset Lake", "Morning Fog")
        back { l -> route().startsWith("SpaceScreen") && shows("First post", l) }
        pulled("First post", "Second post")
        back { route().startsWith("ExpPage") }
        // Two backs: leaving the experience page returns to home on the browse tab, where the last
        // pull happens.
        back { l -> route().startsWith("HomeScreen") && shows("Sunset Lake", l) }
        pulled("Sunset Lake", "Morning Fog")
        // its spinner stops once the list is in
        assertFalse(viewModelOf(BrowseViewModel::class.java).uiState.refreshing)
    }
}
