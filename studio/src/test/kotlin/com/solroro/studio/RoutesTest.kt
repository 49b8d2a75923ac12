/*
 * Opens HomeScreen once, visits each route in a table from there, and pops back to HomeScreen
 * after each, gathering failures into one list so a single run reports them all. The table's keys
 * are first matched against every object nested in ScreenRoute, so a new route object without a
 * visit fails before any navigation. An uncaught-exception handler, set before each test, fills
 * crashes from any thread. A visit's error is the exception it threw or, failing that, the first
 * crash recorded; crashes is emptied between visits.
 */
package com.solroro.studio

import android.net.Uri
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams
import com.solroro.studio.screens.catFeed.model.FeedType
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams
import com.solroro.studio.screens.login.model.LoginNavParams
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.ExperienceDataSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.solroroApp.ScreenRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import java.io.File

/**
 * Every route of ScreenRoute, reached from HomeScreen through the app's NavigationSvc with the nav
 * params its callers build: the route becomes active (and known to ScreenRoute.valueOf, which gives
 * its transition) and its screen composes without an uncaught exception. ExpPreview has no destination of its own: ExpPageScreen draws it.
 */
class RoutesTest : AppStartTest() {

    /**
     * Written from whatever thread crashes and read from the test thread, hence a copy-on-write
     * list; it holds throwables recorded since the last visit was checked.
     */
    private val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    @Before
    fun watchUncaught() {
        // The earlier default handler is kept and still called after recording, so this handler
        // only adds to what happened before.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Fresco's native decoders are not here (LinkageError on its threads): not a screen's fault
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> if (e !is LinkageError) crashes += e; before?.uncaughtException(thread, e) }
    }

    @Test
    fun everyRouteCanBeNavigatedTo() {
        // One experience e1 in space s1 plus the feeds l1 and discounts; the nav params in the
        // table use these ids, so they must match.
        server.addExperience(
            """{"id":"e1","name":"Sunflowers","accessLevel":0,"status":1,"isLive":false,"space":"s1",
               "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/e1.png"}},
               "instructor":{"id":"i1","name":"Ann Painter"},"description":"About sunflowers"}"""
        ).addFeed("""{"id":"l1","name":"Flower lessons","experiences":["e1"]}""")
            .addFeed("""{"id":"discounts","name":"Members discounts","protected":false,"feedItems":[]}""")
        // A later start, so launch lands on HomeScreen, the route each visit pops back to.
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("studio-routes-home.png") { route().startsWith("HomeScreen") }
        assertTrue(route(), route().startsWith("HomeScreen"))

        val nav = GlobalContext.get().get<NavigationSvc>()
        // Loaded once through the app's own service on the main dispatcher and shared by the
        // Creation, PreCreationPopup and SmartTraceOnPopup visits.
        val experience = onMain { GlobalContext.get().get<ExperienceDataSvc>().getExperience(ExperienceId("e1")) }
        // A lambda, so the comments and replies visits each build their own params object.
        val comments = { SpaceCommentsScreenNavParams(SpacePostId("p1"), SpaceId("s1"), ExperienceId("e1"), ExperienceDomainModel.SpacePostAccessLevel.User) }
        // A file that exists in the cache dir gives the post and crop visits a file Uri; its 16
        // bytes are zeros.
        val video = Uri.fromFile(File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) })
        // A timelapse as recording and a first preview leave it: its raw, final-frame and full videos
        val clip = activity.assets.open("timelapse_logo.mp4").use { it.readBytes() }
        // The bytes of the bundled timelapse_logo.mp4 go to each of the three paths for t1,
        // creating parent folders first, so TimelapsePreviewScreen finds all of them.
        GlobalContext.get().get<TimelapseSvc>().getTimelapseVideoFiles(TimelapseId("t1")).let { files ->
            listOf(files.source, files.finalFrame, files.full).forEach { it.parentFile!!.mkdirs(); it.writeBytes(clip) }
        }
        // Each entry pairs a route with the call that reaches it; routes needing data get it
        // either as a params object to navigate or through the route's createDestination.
        val visits: List<Pair<ScreenRoute, () -> Unit>> = listOf(
            ScreenRoute.Splash to { nav.navigate(ScreenRoute.Splash) },
            ScreenRoute.Intro to { nav.navigate(ScreenRoute.Intro) },
            ScreenRoute.Login to { nav.navigate(ScreenRoute.Login, LoginNavParams(null)) },
            ScreenRoute.Menu to { nav.navigate(ScreenRoute.Menu.createDestination(MenuID.Main)) },
            ScreenRoute.Browse to { nav.navigate(ScreenRoute.Browse) },
            ScreenRoute.ExpPage to { nav.navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.Bookmarks)) },
            ScreenRoute.Creation to { nav.navigate(ScreenRoute.Creation, CreationNavParams(experience)) },
            ScreenRoute.CatFeed to { nav.navigate(ScreenRoute.CatFeed, CatFeedNavParams(feedId = "l1", feedType = FeedType.Regular)) },
            ScreenRoute.ExpFeed to { nav.navigate(ScreenRoute.ExpFeed, ExpFeedNavParams(ExpFeedRequestType.Id, expFeedId = "l1")) },
            ScreenRoute.SpaceScreen to { nav.navigate(ScreenRoute.SpaceScreen, SpaceNavParams(spaceId = "s1", expId = "e1",
                spacePostAccessLevel = ExperienceDomainModel.SpacePostAccessLevel.User, host = SpaceScreenHost.ExpPage)) },
            ScreenRoute.ShareMembership to { nav.navigate(ScreenRoute.ShareMembership, ShareMembershipNavParams(subscribeFlowToolbar = false)) },
            ScreenRoute.AddSpacePostScreen to { nav.navigate(ScreenRoute.AddSpacePostScreen, AddSpacePostNavParams(spaceId = "s1", experienceId = "e1", videoUri = video)) },
            ScreenRoute.SpaceCommentsScreen to { nav.navigate(ScreenRoute.SpaceCommentsScreen, comments()) },
            ScreenRoute.SpaceRepliesScreen to { nav.navigate(ScreenRoute.SpaceRepliesScreen, comments()) },
            ScreenRoute.ExpTools to { nav.navigate(ScreenRoute.ExpTools) },
            ScreenRoute.ExpToolsLarge to { nav.navigate(ScreenRoute.ExpToolsLarge, ToolsLargeNavParams(0)) },
            ScreenRoute.FreeStandAddress to { nav.navigate(ScreenRoute.FreeStandAddress) },
            ScreenRoute.WebView to { nav.navigate(ScreenRoute.WebView.createDestination(Uri.parse("https://site.artsvc.example/terms"))) },
            ScreenRoute.PreCreationPopup to { nav.navigate(ScreenRoute.PreCreationPopup, CreationNavParams(experience)) },
            ScreenRoute.SmartTraceOnPopup to { nav.navigate(ScreenRoute.SmartTraceOnPopup, CreationNavParams(experience)) },
            ScreenRoute.PersonalizationChooseAvatar to { nav.navigate(ScreenRoute.PersonalizationChooseAvatar) },
            ScreenRoute.PersonalizationCropAvatar to { nav.navigate(ScreenRoute.PersonalizationCropAvatar.createDestination(video)) },
            ScreenRoute.RedeemPromoWhereToFind to { nav.navigate(ScreenRoute.RedeemPromoWhereToFind) },
            ScreenRoute.RedeemPromoTypeIn to { nav.navigate(ScreenRoute.RedeemPromoTypeIn) },
            ScreenRoute.RedeemPromoScan to { nav.navigate(ScreenRoute.RedeemPromoScan) },
            ScreenRoute.ArtToolsDiscounts to { nav.navigate(ScreenRoute.ArtToolsDiscounts) },
            ScreenRoute.Subscribe to { nav.navigate(ScreenRoute.Subscribe) },
            ScreenRoute.SubscribeThanks to { nav.navigate(ScreenRoute.SubscribeThanks) },
            ScreenRoute.SubscribeThanksWithGift to { nav.navigate(ScreenRoute.SubscribeThanksWithGift) },
            ScreenRoute.Personalization to { nav.navigate(ScreenRoute.Personalization) },
            ScreenRoute.TimelapsePreviewScreen to { nav.navigate(ScreenRoute.TimelapsePreviewScreen.createDestination(TimelapseId("t1"))) },
            ScreenRoute.Bookmarks to { nav.navigate(ScreenRoute.Bookmarks) },
            ScreenRoute.History to { nav.navigate(ScreenRoute.History) },
            ScreenRoute.Timelapses to { nav.navigate(ScreenRoute.Timelapses) },
            ScreenRoute.JoinEvent to { nav.navigate(ScreenRoute.JoinEvent) },
            ScreenRoute.VideoScreen to { nav.navigate(ScreenRoute.VideoScreen, VideoScreenNavParams(Uri.parse("https://media.example/v.mp4"))) },
        )
        // Every route object but ExpPreview (and HomeScreen, where the visits start) is visited
        val all = ScreenRoute::class.nestedClasses.mapNotNull { it.objectInstance as? ScreenRoute }.toSet()
        // The two sets must be equal: adding an object Foo to ScreenRoute without a visit leaves
        // Foo only on the left, and the test fails here.
        assertEquals(all - ScreenRoute.ExpPreview - ScreenRoute.HomeScreen, visits.map { it.first }.toSet())

        // One message per failing route; the loop never stops early, so every failure appears in
        // the final assertion.
        val failed = mutableListOf<String>()
        for ((target, go) in visits) {
            // A throw from navigate or waitFor is caught here, so one route's failure does not
            // stop later visits.
            val error = runCatching {
                go()
                // Waits up to 5 seconds for the active route to equal the target's route string
                // exactly.
                waitFor({ route() == target.route }, 5)
            }.exceptionOrNull() ?: crashes.firstOrNull()
            // Printed for every visit, passing or not, so the log shows which route was active
            // after each attempt.
            println("== route ${target.route}: active ${route()}${error?.let { ", crashed: $it" } ?: ""}")
            // Only the first failed check is recorded, in this order: an error, then a wrong
            // active route, then a route string ScreenRoute.valueOf does not map back to the
            // target. valueOf sits in runCatching, so a throw there counts as unknown, not as a
            // crash.
            if (error != null) { error.printStackTrace(); failed += "${target.route}: $error" }
            else if (route() != target.route) failed += "${target.route}: active is ${route()}"
            // the route's own transition is found by its pattern
            else if (runCatching { ScreenRoute.valueOf(route()) }.getOrNull() != target) failed += "${target.route}: unknown to ScreenRoute.valueOf"
            // Emptied after each visit so a crash is blamed on one route; a crash arriving during
            // the pop below is counted against the next visit.
            crashes.clear()
            // Pops back to HomeScreen, keeping it on the stack, before the next visit; any failure
            // of the pop is ignored so the loop goes on.
            runCatching { nav.pop(ScreenRoute.HomeScreen, inclusive = false); waitFor(seconds = 1) }
        }
        // The message lists every failure, one per line.
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }

    /** Runs [block] on the main dispatcher, as the app's callers do, idling the main looper until it ends. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Nothing here can await the Deferred without a coroutine, so its completion is polled
        // instead.
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        // Up to 30 seconds of polling.
        waitFor({ job.isCompleted }, 30)
        // getCompleted throws if the job is still running, and rethrows block's exception if it
        // failed.
        return job.getCompleted()
    }
}
