/*
 * Opens the experience-list screens through NavigationSvc after seeding the test server with three
 * experiences and starting on the home screen. It then checks, by title, which experiences each
 * list shows. The instructor feed, an id feed, the bookmarks and the history each take their
 * entries from a different source: an instructor id, a feed on the server, the user's bookmarks on
 * the server, and items added to HistoryDataSvc. Tapping a row must lead to the experience page.
 */
package com.solroro.studio.screens.home

import com.solroro.studio.AppStartTest
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.services.ExperienceDataSvc
import com.solroro.studio.services.HistoryDataSvc
import kotlinx.coroutines.runBlocking
import java.time.ZoneOffset
import java.time.ZonedDateTime
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Config

/** Experience lists: an instructor's experiences (as the experience page opens them), a user's bookmarks, the history. */
@Config(qualifiers = "w411dp-h1400dp")
class ExpFeedTest : AppStartTest() {

    private fun seedAndStart() {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        // Only e2 has another instructor, so the feed for i-Ann-Painter must list e1 and e3 and
        // leave e2 out.
        server.addExperience(experienceJson("e2", "Night Harbour", instructor = "Bo Inks"))
        server.addExperience(experienceJson("e3", "Morning Fog"))
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("exp-feed-home.png") { route().startsWith("HomeScreen") }
    }

    @Test
    fun instructorFeedListsOnlyTheirExperiencesAndOpensOne() {
        seedAndStart()
        svc<NavigationSvc>().navigate(ScreenRoute.ExpFeed,
            ExpFeedNavParams(ExpFeedRequestType.Instructor, false, feedTitle = "Ann Painter", instructorId = "i-Ann-Painter"))
        val list = waitFor({ l -> shows("Sunset Lake", l) && shows("Morning Fog", l) })
        println("== instructor feed"); list.forEach(::println)
        assertTrue(list.toString(), shows("Sunset Lake", list) && shows("Morning Fog", list))
        assertFalse(list.toString(), shows("Night Harbour", list))
        tap("Morning Fog") { route().startsWith("ExpPage") }
        assertTrue(route(), route().startsWith("ExpPage"))
    }

    @Test
    fun aComingSoonFeedShownAsAListPagesInAtItsEnd() {
        // Three days ahead with nanoseconds dropped gives a plain ISO timestamp that lies in the
        // future for every experience.
        val soon = ZonedDateTime.now(ZoneOffset.UTC).plusDays(3).withNano(0).toOffsetDateTime().toString()
        // Twenty-five ids, c01 to c25, zero-padded so that no title is the start of another, as
        // Soon c1 would be of Soon c10; 25 is more than the first page of 20.
        val ids = (1..25).map { "c%02d".format(it) }
        ids.forEach { server.addExperience(JSONObject(experienceJson(it, "Soon $it")).put("publishDate", soon).toString()) }
        // the app config names no coming-soon feed, so the app's own default one is this
        val feed = "64b6a305e6535ffce1b0c3f6"
        // The feed keeps the ids in order, so c25 comes last and lies past the first page.
        server.addFeed(JSONObject().put("id", feed).put("name", "Coming soon").put("experiences", JSONArray(ids)).toString())
        seedAndStart()
        svc<NavigationSvc>().navigate(ScreenRoute.ExpFeed, ExpFeedNavParams(ExpFeedRequestType.Id, false, expFeedId = feed))
        waitFor({ l -> shows("Soon c01", l) })
        // the first page holds 20; near its end the next one is asked for
        scrollToTheNextPageUntil("Soon c25")
        assertTrue(screen().toString(), shows("Soon c25"))
    }

    @Test
    fun bookmarksListTheUsersSavedExperiences() {
        signedIn("ann@example.com")
        seedAndStart()
        // The bookmark is added on the server after start, so the list can only show it if the
        // Bookmarks screen fetches it when it opens.
        server.findUser("ann@example.com")!!.bookmarks += "e2"
        svc<NavigationSvc>().navigate(ScreenRoute.Bookmarks)
        val list = waitFor({ l -> shows("Night Harbour", l) })
        println("== bookmarks"); list.forEach(::println)
        assertTrue(route(), route().startsWith("Bookmarks"))
        assertTrue(list.toString(), shows("Night Harbour", list))
        assertFalse(list.toString(), shows("Sunset Lake", list))
        tap("Night Harbour") { route().startsWith("ExpPage") }
        assertTrue(route(), route().startsWith("ExpPage"))
    }

    @Test
    fun historyListsVisitedExperiencesNewestFirstAndSortsOldestFirst() {
        seedAndStart()
        // as a creation records each experience it starts
        for (id in listOf("e1", "e3", "e2")) {
            // runBlocking lets each add finish before the next one starts. The 5 ms sleep gives
            // the three items distinct times, so e2, added last, is the newest.
            runBlocking { svc<HistoryDataSvc>().addHistoryItem(svc<ExperienceDataSvc>().getExperience(ExperienceId(id))) }
            Thread.sleep(5)
        }
        svc<NavigationSvc>().navigate(ScreenRoute.History)
        val newest = waitFor({ l -> shows("Sunset Lake", l) && shows("Night Harbour", l) && shows("Morning Fog", l) })
        println("== history"); newest.forEach(::println)
        // Sorts the three titles by the first screen line that contains each, which gives their
        // order on screen; a title that is not shown gets index -1 and sorts first.
        fun order(l: List<String>) = listOf("Night Harbour", "Morning Fog", "Sunset Lake").sortedBy { name -> l.indexOfFirst { name in it } }
        assertEquals(newest.toString(), listOf("Night Harbour", "Morning Fog", "Sunset Lake"), order(newest))
        // Oldest first must reverse the order, so Sunset Lake, added first, comes to the top.
        val oldest = tap("History oldest first") { l -> order(l).first() == "Sunset Lake" }
        assertEquals(oldest.toString(), listOf("Sunset Lake", "Morning Fog", "Night Harbour"), order(oldest))
    }
}
