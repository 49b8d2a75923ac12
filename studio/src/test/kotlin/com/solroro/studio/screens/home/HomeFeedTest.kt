/*
 * Drives the home area end to end against the test server. Each test seeds experiences and
 * category feeds as JSON through the helpers above the class, starts the app past the subscribe
 * screen, then reads the screen's text lines and taps, scrolls or pulls as a user would. The JSON
 * helpers write each absent optional field as JSON null, so one helper serves every feed item
 * type. The private helpers search the Compose semantics tree to act where a tap on text cannot
 * reach, such as cards that show only an image. Each assertion carries the screen text as its
 * message, so a failure shows what was on screen.
 */
package com.solroro.studio.screens.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.AppStartTest
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertFalse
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
                          experience: String? = null, feed: String? = null, allowDismiss: Boolean = false,
                          aspectRatio: Float = 1.5f, bannerUrl: String? = null, videoUrl: String? = null, screenName: String? = null) =
    """{"id":"$id","type":$type,"name":"$name","allowDismiss":$allowDismiss,
       "uiElement":{"type":"$uiType","aspectRatio":$aspectRatio,"params":{"url":"https://media.example/$id.png"}},
       "experienceFeed":${experienceFeed?.let { "\"$it\"" }},"experience":${experience?.let { "\"$it\"" }},
       "feed":${feed?.let { "\"$it\"" }},"bannerUrl":${bannerUrl?.let { "\"$it\"" }},"videoUrl":${videoUrl?.let { "\"$it\"" }},
       "screenName":${screenName?.let { "\"$it\"" }}}"""

/** A title row of a category feed (it shows its name). */
internal fun titleJson(id: String, name: String) = feedItemJson(id, 7, name, "Unknown")

/** Home: the category feed the app config names ("home") with its strips and cards, the bottom bar's tabs. */
@Config(qualifiers = "w411dp-h1400dp")
class HomeFeedTest : AppStartTest() {

    // Marks the subscribe screen as already shown, so launch goes straight to home. The done check
    // only counts once the route is the home screen, so matching text seen on an earlier screen
    // cannot end the wait.
    private fun laterStart(png: String, done: (List<String>) -> Boolean) {
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start(png) { l -> route().startsWith("HomeScreen") && done(l) }
    }

    // Compares only the part of the route pattern before its first slash, because routes with
    // arguments carry them after it. A pattern with no slash is compared whole.
    private fun at(screen: ScreenRoute) = route().startsWith(screen.route.substringBefore('/'))

    /** Scrolls the vertical lazy list shown to [index], as a finger would. */
    private fun scrollVerticalListTo(index: Int) {
        // Needs both a vertical scroll range and the scroll-to-index action, which is how a lazy
        // list differs from a plain scrolling container. It takes the last node that matches and
        // throws if none does.
        val list = nodes().last { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null &&
            it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        // Invokes the action's lambda directly, which scrolls with no gesture. The Boolean it
        // returns is ignored.
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
    }

    /** Taps the card that lies under the title row [title] (a card shows only its image). */
    private fun tapCardUnder(title: String, then: (List<String>) -> Boolean): List<String> {
        // The node's text parts, joined with spaces, must equal title exactly. The last matching
        // node gives the bounds.
        val bounds = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == title }.boundsInWindow
        val root = activity.window.decorView
        // Cards carry no text, so the touch lands at the window's horizontal centre, 40 dp below
        // the title's bottom edge, converted to pixels by density. At density 2 that is 80 px
        // below. This relies on the card starting within 40 dp of its title.
        touch(root, root.width / 2f, bounds.bottom + 40 * activity.resources.displayMetrics.density)
        return waitFor(then, 10)
    }

    @Test
    fun homeFeedShowsAStripOfExperiencesAndOpensOneOnTap() {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        server.addExperience(experienceJson("e2", "Night Harbour"))
        server.addFeed("""{"id":"list1","name":"Watercolor basics","experiences":["e1","e2"]}""")
        // A title row (type 7) is followed by a strip (type 1) backed by list1, so both of list1's
        // experiences should show in the strip.
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${feedItemJson("t1", 7, "Fresh this week", "Unknown")},
            ${feedItemJson("s1", 1, "Watercolor basics", "Strip", experienceFeed = "list1")}]}""")
        laterStart("home-feed.png") { l -> shows("Sunset Lake", l) }
        val lines = screen()
        assertTrue(lines.toString(), shows("Fresh this week", lines) && shows("Watercolor basics", lines) && shows("Night Harbour", lines))

        tap("Sunset Lake") { route().startsWith(ScreenRoute.ExpPage.route.substringBefore('/')) }
        // experienceJson writes the description as "About " plus the name. Seeing it proves the
        // page's content loaded, not just its route.
        val page = waitFor({ l -> shows("About Sunset Lake", l) })
        println("== exp page: ${route()}"); page.forEach(::println)
        assertTrue(route(), route().startsWith(ScreenRoute.ExpPage.route.substringBefore('/')))
        assertTrue(page.toString(), shows("Sunset Lake", page) && shows("Ann Painter", page))
    }

    @Test
    fun feedPagesInAsItScrollsTabsSwitchAndHomeAgainScrollsUp() {
        // Fifty title rows make the home feed longer than one server page, so later rows arrive
        // only as the list is scrolled.
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${(1..50).joinToString(",") { titleJson("r$it", "Row $it") }}]}""")
        server.addFeed("""{"id":"categories","name":"Categories","protected":false,"feedItems":[${titleJson("c1", "Painting categories")}]}""")
        laterStart("home-tabs.png") { l -> shows("Row 1", l) }
        // the server pages 20 rows at a time: rows past 20 come as the list nears its end
        var lines: List<String> = screen()
        for (i in 0 until 4) {
            if (shows("Row 50", lines)) break
            // Takes the highest row number among the visible lines and scrolls to the index one
            // below it. If rows 1 to 20 show, that is index 19, Row 20, which nears the loaded end
            // and so asks for the next page. max() throws if no row is visible.
            scrollVerticalListTo(lines.mapNotNull { it.removePrefix("text: Row ").toIntOrNull() }.max() - 1)
            lines = waitFor({ l -> shows("Row 50", l) }, 5)
        }
        println("== scrolled"); lines.forEach(::println)
        assertTrue(lines.toString(), shows("Row 50", lines))
        // Uses an exact match, because a looser check for Row 1 would also be met by Rows 10 to
        // 19. Row 1 must have scrolled out.
        assertFalse(lines.toString(), lines.any { it == "text: Row 1" })

        val categories = tap("Categories") { l -> shows("Painting categories", l) }
        assertTrue(categories.toString(), shows("Painting categories", categories))
        val browse = tap("Browse") { l -> shows("Browse search placeholder", l) }
        assertTrue(browse.toString(), shows("Browse search placeholder", browse) && !shows("Painting categories", browse))
        // Coming back to Home from another tab keeps the scroll position, so Row 50 is still
        // shown.
        val home = tap("Home") { l -> shows("Row 50", l) }
        assertTrue(home.toString(), shows("Row 50", home))
        // Home again, on the home tab: back to the top
        val top = tap("Home") { l -> l.any { it == "text: Row 1" } }
        assertTrue(top.toString(), top.any { it == "text: Row 1" })
        assertTrue(route(), at(ScreenRoute.HomeScreen))
    }

    @Test
    fun eachKindOfCardOpensItsScreen() {
        // A signed-in member, so the discounts card opens its screen instead of the members prompt
        // the guest test expects.
        signedIn("ann@example.com", member = true)
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        server.addFeed("""{"id":"list1","name":"Watercolor basics","experiences":["e1"]}""")
        server.addFeed("""{"id":"sub","name":"Sub feed","protected":false,"feedItems":[${titleJson("u1", "Inside the sub feed")}]}""")
        server.addFeed("""{"id":"discounts","name":"Discounts","protected":false,"feedItems":[
            ${feedItemJson("d1", 3, "Brushes", "Image", bannerUrl = "https://shop.example/brushes")}]}""")
        // Each triple holds a card's label, its feed item JSON and the screen a tap must reach.
        // The JSON sets a type number and the one field that type reads: a list, sub feed, video
        // or banner URL, screen name, or none for type 5.
        val kinds = listOf(
            Triple("List", feedItemJson("k1", 1, "List", "Image", experienceFeed = "list1", aspectRatio = 4f), ScreenRoute.ExpFeed),
            Triple("Feed", feedItemJson("k2", 0, "Feed", "Image", feed = "sub", aspectRatio = 4f), ScreenRoute.CatFeed),
            Triple("Video", feedItemJson("k3", 4, "Video", "Image", videoUrl = "https://media.example/v.mp4", aspectRatio = 4f), ScreenRoute.VideoScreen),
            Triple("Banner", feedItemJson("k4", 3, "Banner", "Image", bannerUrl = "https://site.artsvc.example/promo", aspectRatio = 4f), ScreenRoute.WebView),
            Triple("Timelapses", feedItemJson("k5", 5, "Timelapses", "Image", aspectRatio = 4f), ScreenRoute.Timelapses),
            Triple("Discounts", feedItemJson("k6", 6, "Discounts", "Image", screenName = "Discount", aspectRatio = 4f), ScreenRoute.ArtToolsDiscounts))
        // Puts a title row "Kind <name>" before each card, which tapCardUnder uses to locate the
        // card.
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${kinds.joinToString(",") { (name, json, _) -> titleJson("t$name", "Kind $name") + "," + json }}]}""")
        // Waits for the sixth and last title, so every card has been laid out before the loop
        // starts tapping.
        laterStart("home-kinds.png") { l -> shows("Kind Discounts", l) }
        // Collects failures instead of asserting at once, so one run reports every card that
        // reached the wrong screen.
        val wrong = mutableListOf<String>()
        for ((name, _, screen) in kinds) {
            val lines = tapCardUnder("Kind $name") { at(screen) }
            // Beyond the route, List and Feed must show their seeded content. Discounts, after a 3
            // s wait, must not show its no-offers text. The other kinds pass on the route alone.
            val seen = when (name) {
                "List" -> waitFor({ l -> shows("Sunset Lake", l) }).let { shows("Sunset Lake", it) }
                "Feed" -> waitFor({ l -> shows("Inside the sub feed", l) }).let { shows("Inside the sub feed", it) }
                "Discounts" -> waitFor(seconds = 3).let { !shows("Art tools discounts no offers", it) }
                else -> true
            }
            println("== $name: ${route()}"); lines.forEach(::println)
            if (!at(screen) || !seen) wrong += "$name -> ${route()} ${screen()}"
            // Home must be back with this kind's title visible before the next card is tapped.
            back { l -> route().startsWith("HomeScreen") && shows("Kind $name", l) }
        }
        assertTrue(wrong.joinToString("\n"), wrong.isEmpty())
    }

    @Test
    fun aDismissedCardLeavesTheFeed() {
        // The video card (type 4) sets allowDismiss, which gives it a dismiss control to tap.
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${titleJson("t1", "Top picks")},
            ${feedItemJson("k1", 4, "Promo", "Image", videoUrl = "https://media.example/v.mp4", allowDismiss = true, aspectRatio = 4f)}]}""")
        laterStart("home-dismiss.png") { l -> shows("Category feed dismiss card", l) }
        // Tapping the dismiss control brings up a confirmation that names the item.
        tap("Category feed dismiss card") { shows("Remove card") }
        assertTrue(everything().toString(), shows("Remove Promo from your feed?"))
        tap("OK") { l -> !shows("Category feed dismiss card", l) }
        val lines = waitFor({ l -> !shows("Category feed dismiss card", l) })
        assertFalse(lines.toString(), shows("Category feed dismiss card", lines))
        assertTrue(route(), at(ScreenRoute.HomeScreen))
        // The dismissal is recorded in local data under the item's id, k1.
        assertTrue(svc<LocalDataSvc>().getString(LocalDataKey.DismissedCategoryItems).contains("k1"))
    }

    @Test
    fun pullingTheFeedDownLoadsItAgainOnceAMinuteHasPassed() {
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[${titleJson("t1", "Top picks")}]}""")
        laterStart("home-refresh.png") { l -> shows("Top picks", l) }
        // Replaces the server's home feed after it has loaded, with a new row placed first.
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[${titleJson("t2", "New this morning")},${titleJson("t1", "Top picks")}]}""")
        fun pull() = pullDown("Top picks") { l -> shows("New this morning", l) }
        // the feed loaded less than a minute ago: a pull is ignored
        assertFalse(pull().toString(), shows("New this morning"))
        // Sleeps in real time for a full minute, so the next pull falls outside the one-minute
        // window and is honoured. This makes the test last at least a minute.
        Thread.sleep(60_000)
        val lines = pull()
        assertTrue(lines.toString(), shows("New this morning", lines) && shows("Top picks", lines))
    }

    @Test
    fun aMemberWhoWatchedLongEnoughIsAskedToRateTheApp() {
        signedIn("ann@example.com", member = true)
        // as earlier launches and a creation watched for 5 minutes left them
        svc<LocalDataSvc>().saveBoolean(LocalDataKey.AppLaunchedBefore, true)
        svc<LocalDataSvc>().saveBoolean(LocalDataKey.UserWatchedAtLeast5MinutesExperience, true)
        // Starts with both launch flags set and a member signed in, and waits for the first rating
        // prompt on home.
        laterStart("home-rate.png") { shows("Rate us 1") }
        assertTrue(everything().toString(), shows("Rate us 1"))
        // The prompt shown once is counted as 1 in local data.
        assertTrue(svc<LocalDataSvc>().getInt(LocalDataKey.InAppReviewFlowShowedTimes, 0) == 1)
    }

    @Test
    fun aGuestIsAskedToBecomeAMemberForTheDiscounts() {
        server.addFeed("""{"id":"home","name":"Home","protected":false,"feedItems":[
            ${titleJson("t1", "Kind Discounts")},${feedItemJson("k6", 6, "Discounts", "Image", screenName = "Discount", aspectRatio = 4f)}]}""")
        laterStart("home-discounts-guest.png") { l -> shows("Kind Discounts", l) }
        // With no one signed in, the discounts card shows a members prompt, and the route stays on
        // home.
        tapCardUnder("Kind Discounts") { shows("Members project") }
        assertTrue(everything().toString(), shows("Members project"))
        assertTrue(route(), at(ScreenRoute.HomeScreen))
    }
}
