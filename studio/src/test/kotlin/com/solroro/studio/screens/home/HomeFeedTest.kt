package com.solroro.studio.screens.home

import com.solroro.studio.AppStartTest
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Shared seeds of the home-area tests: experiences and the lists (feeds) that name them. */
internal fun AppStartTest.experienceJson(id: String, name: String, instructor: String = "Ann Painter", medium: String = "Watercolor") =
    """{"id":"$id","name":"$name","accessLevel":0,"status":1,"isLive":false,
       "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/$id.png"}},
       "thumbnail":"https://media.example/$id-t.png",
       "instructor":{"id":"i-${instructor.replace(' ', '-')}","name":"$instructor"},"description":"About $name",
       "medium":["$medium"],"tags":["$medium"],
       "sessions":[{"id":"s-$id","introDuration":0,"video":{"duration":60,"url":"https://media.example/$id.mp4"}}],
       "images":[]}"""

/** A category-feed item as CatFeedItemServerModel reads it. */
internal fun feedItemJson(id: String, type: Int, name: String, uiType: String, experienceFeed: String? = null,
                          experience: String? = null, feed: String? = null, allowDismiss: Boolean = false) =
    """{"id":"$id","type":$type,"name":"$name","allowDismiss":$allowDismiss,
       "uiElement":{"type":"$uiType","aspectRatio":1.5,"params":{"url":"https://media.example/$id.png"}},
       "experienceFeed":${experienceFeed?.let { "\"$it\"" }},"experience":${experience?.let { "\"$it\"" }},
       "feed":${feed?.let { "\"$it\"" }},"bannerUrl":null,"videoUrl":null,"screenName":null}"""

/** Home: the category feed the app config names ("home") with its strips and cards. */
@Config(qualifiers = "w411dp-h1400dp")
class HomeFeedTest : AppStartTest() {

    private fun laterStart(png: String, done: (List<String>) -> Boolean) {
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start(png) { l -> route().startsWith("HomeScreen") && done(l) }
    }

    @Test
    fun homeFeedShowsAStripOfExperiencesAndOpensOneOnTap() {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        server.addExperience(experienceJson("e2", "Night Harbour"))
        server.addFeed("""{"id":"list1","name":"Watercolor basics","experiences":["e1","e2"]}""")
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${feedItemJson("t1", 7, "Fresh this week", "Unknown")},
            ${feedItemJson("s1", 1, "Watercolor basics", "Strip", experienceFeed = "list1")}]}""")
        laterStart("home-feed.png") { l -> shows("Sunset Lake", l) }
        val lines = screen()
        assertTrue(lines.toString(), shows("Fresh this week", lines) && shows("Watercolor basics", lines) && shows("Night Harbour", lines))

        tap("Sunset Lake") { route().startsWith(ScreenRoute.ExpPage.route.substringBefore('/')) }
        val page = waitFor({ l -> shows("About Sunset Lake", l) })
        println("== exp page: ${route()}"); page.forEach(::println)
        assertTrue(route(), route().startsWith(ScreenRoute.ExpPage.route.substringBefore('/')))
        assertTrue(page.toString(), shows("Sunset Lake", page) && shows("Ann Painter", page))
    }
}
