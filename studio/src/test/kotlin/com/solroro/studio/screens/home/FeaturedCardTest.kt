package com.solroro.studio.screens.home

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.solroro.studio.AppStartTest
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The featured card of the home feed. A class of its own: the process lifecycle (ProcessLifecycleOwner) is one per
 * JVM and keeps the observers of every earlier test's Application, each of which would move the card on at a resume.
 */
@Config(qualifiers = "w411dp-h1400dp")
class FeaturedCardTest : AppStartTest() {

    @Test
    fun featuredCardShowsTheNextExperienceAtEachLoadAndAfterALongAbsence() {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        server.addExperience(experienceJson("e2", "Night Harbour"))
        server.addExperience(experienceJson("e3", "Morning Fog"))
        server.addFeed("""{"id":"list1","name":"Featured","experiences":["e1","e2","e3"]}""")
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${feedItemJson("f1", 1, "Featured", "FeaturedCard", experienceFeed = "list1")}]}""")
        // the card shows one experience of its list (in capitals), another at each load
        val names = listOf("SUNSET LAKE", "NIGHT HARBOUR", "MORNING FOG")
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        val first = start("home-featured.png") { l -> names.any { shows(it, l) } }
        val shown = names.indexOfFirst { shows(it, first) }
        assertTrue(first.toString(), shown >= 0)
        // the app goes to the background for longer than the rotation rate (3 h by default), then comes back
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.currentState = Lifecycle.State.RESUMED
        process.currentState = Lifecycle.State.CREATED
        svc<LocalDataSvc>().saveLong(LocalDataKey.LastAppMinimizedTime, System.currentTimeMillis() - 4 * 3600_000L)
        process.currentState = Lifecycle.State.RESUMED
        val next = names[(shown + 1) % names.size]
        val lines = waitFor({ l -> shows(next, l) })
        println("== featured after resume"); lines.forEach(::println)
        assertTrue("$next expected after ${names[shown]}: $lines", shows(next, lines))
    }

    @Test
    fun anEmptyFeaturedListStillRevealsTheFeed() {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        server.addFeed("""{"id":"list1","name":"Featured","experiences":[]}""")
        server.addFeed("""{"id":"list2","name":"Watercolor basics","experiences":["e1"]}""")
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${feedItemJson("f1", 1, "Featured", "FeaturedCard", experienceFeed = "list1")},
            ${feedItemJson("s1", 1, "Watercolor basics", "Strip", experienceFeed = "list2")}]}""")
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("home-featured-empty.png") { l -> shows("Sunset Lake", l) }
        // the feed is revealed: its strip takes a tap, which the loading overlay would take instead
        tap("Sunset Lake") { route().startsWith(ScreenRoute.ExpPage.route.substringBefore('/')) }
        assertTrue(route(), route().startsWith(ScreenRoute.ExpPage.route.substringBefore('/')))
    }
}
